/*
 * Keeps an asset's state as a map from key to up to three levels (MANUAL, AUTO, LEGACY), merges
 * those levels into one value per key, and builds the well names and extra fields added to
 * outgoing events. MANUAL and AUTO values are written through to the settings tree under stateRoot
 * and reloaded from it in the constructor, while LEGACY values exist only in memory and are
 * rebuilt from the normalizer config by resetNormalizer. Every change clears the cached Extra, so
 * the next getExtra call rebuilds it from the merged entries. Mutations hold the instance lock,
 * but set and delete tell the observer only after the lock is released.
 */
package net.elsaza.liverig.plugin.assets;

import static java.lang.Boolean.TRUE;
import static net.elsaza.liverig.plugin.assets.StateEntry.Level.AUTO;
import static net.elsaza.liverig.plugin.assets.StateEntry.Level.LEGACY;
import static net.elsaza.liverig.plugin.assets.StateEntry.Level.MANUAL;
import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.normalizer.ExtraFieldsSource;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the state of the asset in order to keep track of its inputs and
 * tries to merge them into a general state. (Also responsible to search extra
 * fields and injects them into an event.)
 *
 */
public class AssetState implements ExtraFieldsSource {
    /**
     * Key under which the merged well name is read from the state and written into event output.
     */
    public static final String WELL_NAME = "well_name";
    public static final String WELLBORE_NAME = "wellbore_name";
    /**
     * Output key that holds the whole map of extra fields, or whatever the extra field service
     * returned for it.
     */
    public static final String EXTRA = "extra";
    /**
     * Root settings node; each state key is a child node whose level paths hold the persisted
     * MANUAL and AUTO entries.
     */
    @NotNull
    private final SettingsNode stateRoot;

    /**
     * First level key is the name of the state key to be held.<br>
     * Second level key is the name of the level of this value.<br>
     * Value is this particular config value.
     */
    @NotNull
    private final Map<String, EnumMap<StateEntry.Level, StateEntry>> entries = new HashMap<>();
    /**
     * Told of every public set and delete, but not of LEGACY changes made by resetNormalizer.
     */
    @NotNull
    private final Observer assetStateObserver;
    /**
     * Full qualifier string, used as the source of the LEGACY entries built from the normalizer
     * config.
     */
    @NotNull
    private final String qualifier;
    /**
     * When null, extra fields are always placed inline in the Extra rather than registered.
     */
    @Nullable
    private final ExtraFieldService extraFieldService;
    /**
     * Cached result of unlazyExtra; volatile so getExtra can read it without the lock, and set
     * back to null by every mutation.
     */
    @Nullable
    private volatile Extra extra;
    /**
     * The four config_ and include_ fields keep the last config passed to resetNormalizer; all are
     * null when that config was null.
     */
    @Nullable
    private String config_well_name;
    @Nullable
    private String config_wellbore_name;
    @Nullable
    private Map<String, ?> config_extra_fields;
    @Nullable
    private Boolean include_extra_fields;

    /**
     * Loads only the MANUAL and AUTO levels from the settings tree; LEGACY stays absent until
     * resetNormalizer runs.
     */
    public AssetState(@NotNull SettingsNode stateRoot,
                      @NotNull ExtensionQualifier qualifier,
                      @NotNull final Observer assetStateObserver,
                      @Nullable final ExtraFieldService extraFieldService) {
        this.stateRoot = stateRoot;
        this.qualifier = qualifier.fullQualifier();
        this.assetStateObserver = assetStateObserver;
        this.extraFieldService = extraFieldService;
        // A child node that holds neither level still gets an empty level map, so its key shows up
        // in list() with no levels and merges to an empty StateEntry.
        for (SettingsNode node : stateRoot.children()) {
            final StateEntry manualEntry = node.cd(MANUAL.getPath()).get(StateEntry.class);
            final StateEntry autoEntry = node.cd(AUTO.getPath()).get(StateEntry.class);
            EnumMap<StateEntry.Level, StateEntry> entry = new EnumMap<>(StateEntry.Level.class);
            if (manualEntry != null) entry.put(MANUAL, manualEntry);
            if (autoEntry != null) entry.put(AUTO, autoEntry);
            entries.put(node.name(), entry);
        }
    }

    /**
     * List all states in all levels. States with the same key, are stored in an EnumMap.
     *
     * @return a copy of all added states.
     */
    public @NotNull
    synchronized Map<String, EnumMap<StateEntry.Level, StateEntry>> list() {
        // Each level map is copied, so callers can change the result without touching the held
        // state; the StateEntry objects themselves are shared.
        return entries.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> new EnumMap<>(entry.getValue())));
    }

    /**
     * List the states merging the levels.
     * @return a map of the merged states.
     */
    @NotNull
    synchronized Map<String, StateEntry> listMerged() {
        // Each key is resolved by merge, so a key whose levels are all absent maps to a new empty
        // StateEntry.
        return entries.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> merge(entry.getValue())));
    }

    /**
     * Get the states of the given key.
     * If level is present, get state in it from the EnumMap.
     * Else, get the merged value from the levels
     * @param key   the key to get
     * @param level the level of the state to be found
     * @return state with the given key (and level)
     */
    @Nullable
    public synchronized StateEntry get(final @NotNull String key, final @Nullable StateEntry.Level level) {
        EnumMap<StateEntry.Level, StateEntry> entry = entries.get(key);
        // An unknown key gives null for any level; a known key with a null level gives the merged
        // value, which is never null.
        return entry != null ? (level != null ? entry.get(level) : merge(entry)) : null;
    }

    /**
     * Create or replace a StateEntry with the given key and level.
     * This methods does not notify observers.
     * @param key   the key to be set
     * @param level the state level of the given key
     * @param value the state to be added
     */
    private synchronized void doSet(final @NotNull String key,
                                    final @NotNull StateEntry.Level level,
                                    @NotNull final StateEntry value) {
        // checkNotNull fails here for any level whose getPath returns null, so a level with no
        // settings path cannot be stored.
        final String path = checkNotNull(level.getPath());
        final SettingsNode node = stateRoot.cd(key).cd(path);
        // The write runs under options chosen from the level and the entry's log flag; see
        // settingsOptions.
        node.withOptions(settingsOptions(level, value.getLog()), () -> {
            node.set(value);
            return null;
        });
        // The in-memory map is changed after the settings write, so if that write throws, the map
        // keeps its old value.
        entries.computeIfAbsent(key, k -> new EnumMap<>(StateEntry.Level.class)).put(level, value);
        // Clears the cached Extra so the new value shows up in the next event.
        invalidateExtra();
    }

    /**
     * Create or replace a StateEntry with the given key and level.
     * This method also notify observers.
     * @param key   the key to be set
     * @param level the state level of the given key
     * @param value the state to be added
     */
    public void set(final @NotNull String key,
                    final @NotNull StateEntry.Level level,
                    @NotNull final StateEntry value) {
        // doSet takes and releases the lock before the observer runs, which keeps the callback
        // outside the lock as notifyObserver asserts.
        doSet(key, level, value);
        notifyObserver(key, level, value);
    }

    /**
     * Removes one level from memory and from settings, and drops the key and its parent node once
     * no level is left.
     */
    private synchronized void doDelete(final @NotNull String key, final @NotNull StateEntry.Level level) {
        final String path = checkNotNull(level.getPath());
        // The old value is read before removal so its log flag can pick the settings options for
        // the delete.
        final StateEntry oldValue = get(key, level);
        EnumMap<StateEntry.Level, StateEntry> entry = entries.get(key);
        if (entry != null) {
            entry.remove(level);
            // The key is removed when its last level goes, so list() never returns a key with an
            // empty map after a delete.
            if (entry.isEmpty()) entries.remove(key);
        }
        SettingsNode parent = stateRoot.cd(key);
        SettingsNode node = parent.cd(path);
        node.withOptions(settingsOptions(level, oldValue != null ? oldValue.getLog() : null), () -> {
            node.delete();
            // entry was captured before the lambda; the parent node is deleted when the key had no
            // levels in memory or has just lost its last one. If a LEGACY value remains, the map
            // is not empty and the parent is kept.
            if (entry == null || entry.isEmpty()) parent.delete();
            return null;
        });
        invalidateExtra();
    }

    public void delete(final @NotNull String key,
                       final @NotNull StateEntry.Level level) {
        doDelete(key, level);
        notifyObserver(key, level, null);
    }

    /**
     * Maps the log flag to settings options, with buffering always set to the opposite of logging.
     */
    private static SettingsOptions settingsOptions(@NotNull StateEntry.Level level,
                                                   @Nullable Boolean log) {
        // An AUTO entry with no log flag is treated as log=false, giving enableBuffer(true) and
        // enableLog(false); a MANUAL entry with no flag passes null to both.
        if (log == null && level == AUTO)
            log = false;
        // For example, log=true gives enableBuffer(false) and enableLog(true).
        return new SettingsOptions().enableBuffer(log != null ? !log : null).enableLog(log);
    }

    @NotNull
    SettingsNode settingsNode(final @NotNull String key,
                              final @NotNull StateEntry.Level level) {
        // Gives the same node path that doSet and doDelete write to, for the given key and level.
        return stateRoot.cd(key).cd(checkNotNull(level.getPath()));
    }

    /**
     * This method tries to clean up previous legacy config.
     * It delete legacy from all entries,
     * then it inserts the given config as legacy,
     * and then invalidate stored extras (from extra fields).
     * @param config the config to reset as legacy
     */
    public synchronized void resetNormalizer(@Nullable NormalizerConfig config) {
        // The config fields are stored first because setLegacy reads them, not the argument.
        config_well_name = config != null ? config.well_name() : null;
        config_wellbore_name = config != null ? config.wellbore_name() : null;
        config_extra_fields = config != null ? config.extraFields() : null;
        include_extra_fields = config != null ? config.include_extra_fields() : null;
        // Old LEGACY values are cleared before the new ones are added, so keys missing from the
        // new config lose their LEGACY level.
        clearLegacy();
        setLegacy();
        invalidateExtra();
    }

    /**
     * Remove state with LEGACY level from entries.
     */
    private synchronized void clearLegacy() {
        // Keys whose only level was LEGACY are removed completely; nothing is written to settings
        // here.
        Iterator<EnumMap<StateEntry.Level, StateEntry>> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            EnumMap<StateEntry.Level, StateEntry> entry = iterator.next();
            entry.remove(LEGACY);
            if (entry.isEmpty()) iterator.remove();
        }
    }

    /**
     * Add elements in config as legacy entries.
     * This stores well_name and wellbore_name if not null neither empty.
     * It also stores each extra field that is given as a map.
     */
    private synchronized void setLegacy() {
        // An empty well name is skipped, so a LEGACY value is never stored for it.
        if (!Strings.isNullOrEmpty(config_well_name))
            setLegacy(WELL_NAME, extraToEntry(config_well_name, null, null));
        if (!Strings.isNullOrEmpty(config_wellbore_name))
            setLegacy(WELLBORE_NAME, extraToEntry(config_wellbore_name, null, null));
        if (config_extra_fields != null) {
            for (Map.Entry<String, ?> entry : config_extra_fields.entrySet()) {
                // Values that are not maps are skipped, since extraToEntry returns null for them.
                StateEntry field = extraToEntry(entry.getValue());
                if (field != null)
                    setLegacy(entry.getKey(), field);
            }
        }
    }

    /**
     * Insert value into entries as legacy
     * @param key       the key of the entry to be inserted
     * @param value     the value to be stored
     */
    private synchronized void setLegacy(@NotNull String key, @NotNull StateEntry value) {
        // Only the in-memory map changes here, so LEGACY values are not persisted and do not
        // notify the observer.
        entries.computeIfAbsent(key, k -> new EnumMap<>(StateEntry.Level.class)).put(LEGACY, value);
    }

    /**
     * Extract values from field to create an extra StateEntry
     * @param field object to be extracted, must be of type Map (with Objects)
     * @return a StateEntry of value, uom and description, or null if field is not a Map
     */
    @Nullable
    private StateEntry extraToEntry(final Object field) {
        // For a map such as {value=3, uom=m}, this gives data 3, uom "m" and a null description;
        // uom and description are turned into strings with toString.
        if (!(field instanceof Map)) return null;
        Map<?, ?> map = (Map<?, ?>) field;
        Object value = map.get("value");
        Object uom = map.get("uom");
        Object description = map.get("description");
        return extraToEntry(value,
                uom != null ? uom.toString() : null,
                description != null ? description.toString() : null);
    }

    /**
     * Create an extra StateEntry of obj as data, and uom and description as string (if they are not null)
     * @param obj           data to be inserted into a new StateEntry
     * @param uom           unit of measure, may be null
     * @param description   description of the field, may be null
     * @return new StateEntry of obj and description
     */
    private @NotNull
    StateEntry extraToEntry(@Nullable final Object obj, @Nullable final String uom, @Nullable final String description) {
        // Every entry built here is marked extra and uses the asset qualifier as its source, so it
        // counts in unlazyExtra and getExtraString.
        StateEntry entry = new StateEntry();
        entry.setData(obj);
        entry.setSource(qualifier);
        entry.setExtra(true);
        entry.setUom(uom);
        entry.setDescription(description);
        return entry;
    }

    /**
     * Runs on every change under the lock; the next getExtra call rebuilds the value.
     */
    private void invalidateExtra() {
        extra = null;
    }


    /**
     * @param input  ignored
     * @param output to put the extract data in
     */
    @Override
    public void putExtra(@NotNull Map<String, Object> input, @NotNull Map<String, Object> output) {
        // The input map is not read; the output only gets well_name and wellbore_name when they
        // are non-empty, and extra when it is non-null.
        Extra extra = getExtra();
        putOtherFields(output, extra);
        if (extra.getExtra() != null)
            output.put(EXTRA, extra.getExtra());
    }

    /**
     * Put well_name and wellbore_name into output
     * @param output    the output to receive the fields
     * @param extra     the extra fields to read from
     */
    protected void putOtherFields(@NotNull Map<String, Object> output, @NotNull Extra extra) {
        // Protected so subclasses can put other fields from their own Extra subtype.
        if (!Strings.isNullOrEmpty(extra.getWellName()))
            output.put(WELL_NAME, extra.getWellName());
        if (!Strings.isNullOrEmpty(extra.getWellboreName()))
            output.put(WELLBORE_NAME, extra.getWellboreName());
    }

    /**
     * Factory hook that lets subclasses return an Extra subtype to putOtherFields.
     */
    protected Extra getExtraInstance(@Nullable String well_name, @Nullable String wellbore_name, @Nullable Object extra) {
        return new Extra(well_name, wellbore_name, extra);
    }

    /**
     * @return either the extra field of this instance, or creates an new one
     */
    @Override
    public @NotNull
    Extra getExtra() {
        // Fast path without the lock; the cached instance is returned until a mutation clears it.
        Extra extra = this.extra;
        if (extra != null) return extra;
        return unlazyExtra();
    }

    private @NotNull
    synchronized Extra unlazyExtra() {
        // Checked again under the lock, so two threads that both missed the cache build only one
        // instance.
        final Extra extra = this.extra;
        if (extra != null) return extra;

        Map<String, Map<String, Object>> fields = new HashMap<>();
        for (Map.Entry<String, EnumMap<StateEntry.Level, StateEntry>> entry : entries.entrySet()) {
            // well_name and wellbore_name are left out here because they travel as separate Extra
            // fields.
            if (isOutsideExtraField(entry.getKey())) continue;
            StateEntry value = merge(entry.getValue());
            // Only merged values whose extra flag is exactly TRUE are included; null counts as
            // false.
            if (TRUE.equals(value.getExtra())) {
                Map<String, Object> field = new HashMap<>();
                field.put("value", value.getData());
                field.put("uom", value.getUom());
                field.put("description", value.getDescription());
                fields.put(entry.getKey(), Collections.unmodifiableMap(field));
            }
        }
        fields = Collections.unmodifiableMap(fields);
        // Fields go inline when the config asks for them or when there is no service to register
        // them with.
        boolean include_extra_fields = TRUE.equals(this.include_extra_fields) || extraFieldService == null;
        Extra result = getExtraInstance(getExtraString(WELL_NAME), getExtraString(WELLBORE_NAME),
            fields.isEmpty() ? null : (include_extra_fields ? fields : extraFieldService.register(fields)));
        this.extra = result;
        return result;
    }

    /**
     * Extra fields with wellbore_name and well_name are treated differently than other
     * @param key   the key of the extra field
     * @return if the extra key is outside of the general fields
     */
    protected boolean isOutsideExtraField(@NotNull String key) {
        // Protected so subclasses can keep more keys out of the extra map.
        return WELL_NAME.equals(key) || WELLBORE_NAME.equals(key);
    }

    /**
     * Returns the value of the given key as string if the key is extra
     * @param name the key to get the string from
     * @return string of the value of the given key.
     * @see #get(String, StateEntry.Level)
     */
    @Nullable
    private String getExtraString(final @NotNull String name) {
        // Uses the merged value, so a MANUAL well name overrides a LEGACY one from config unless
        // that MANUAL entry has auto set.
        StateEntry entry = get(name, null);
        // A merged value not flagged extra gives null, even when it has data.
        if (entry == null || !TRUE.equals(entry.getExtra())) return null;
        Object data = entry.getData();
        return data != null ? data.toString() : null;
    }

    /**
     * @param entry state levels to be merged
     * @return the MANUAL state, or the LEGACY state if there is no MANUAL one;
     *          if neither is present or its auto flag is true, the AUTO state is returned when present;
     *          a new StateEntry if nothing is found
     */
    public static @NotNull
    StateEntry merge(final @NotNull EnumMap<StateEntry.Level, StateEntry> entry) {
        // For example, with MANUAL {auto=true} and AUTO present, the AUTO entry is returned; with
        // only LEGACY present, LEGACY is returned.
        StateEntry manualEntry = entry.get(MANUAL);
        // LEGACY is used only when MANUAL is absent, so MANUAL always outranks LEGACY.
        if (manualEntry == null)
            manualEntry = entry.get(LEGACY);
        if (manualEntry == null || TRUE.equals(manualEntry.getAuto())) {
            final StateEntry autoEntry = entry.get(AUTO);
            if (autoEntry != null)
                return autoEntry;
        }
        // The empty StateEntry returned here is not stored, so each call with no levels gives a
        // new instance.
        if (manualEntry == null)
            return new StateEntry();
        else
            return manualEntry;
    }

    private void notifyObserver(@NotNull String key,
                                @NotNull StateEntry.Level level,
                                @Nullable StateEntry entry) {
        // Callers must not hold this instance's lock, so the observer can call back into
        // AssetState without lock nesting.
        assert !Thread.holdsLock(this);

        assetStateObserver.stateSet(key, level, entry);
    }

    /**
     * Observer notified when a state entry is set or deleted.
     */
    public interface Observer {
        /**
         * Called when the asset gets a new state set with the given key and level.
         * This method is called without holding locks for the sake of the observer.
         * @param key   the state key to be set
         * @param level the state level of this key
         * @param entry the state entry with value to be set, or null when deleted
         */
        void stateSet(@NotNull String key,
                      @NotNull StateEntry.Level level,
                      @Nullable StateEntry entry);
    }
}
