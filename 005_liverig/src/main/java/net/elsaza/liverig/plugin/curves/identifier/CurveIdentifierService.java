/*
 * Tracks curve keys that plugins register, maps each one to a channel mnemonic and unit, and keeps
 * one pipes macro per key in step with that mapping. Registration runs from register(live,
 * channels) through the per-key register overloads into the Registry, which counts registrations
 * per key and owns the installed macro actions; the returned closeable removes those keys again.
 * Updates from the REST layer go through setCurvesConfig or updateMnemonic: these change
 * ChannelsIdentifier, save it, and then rebuild the macros of the affected keys. Standard curves
 * supply each macro's unit and can receive a default curve when a key is registered.
 */
package net.elsaza.liverig.plugin.curves.identifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.StandardCurves;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurveIdentifierService {
    private final Live.Pipes pipes;
    private final ChannelsIdentifier channelsIdentifier;
    private final StandardCurves standardCurves;
    private final Registry curves;
    private static final Logger LOGGER = LoggerFactory.getLogger(CurveIdentifierService.class);

    CurveIdentifierService(@NotNull Live.Pipes pipes, @NotNull ChannelsIdentifier channelsIdentifier,
                           @NotNull StandardCurves standardCurves, @NotNull Registry registry) {
        this.pipes = pipes;
        this.channelsIdentifier = channelsIdentifier;
        this.standardCurves = standardCurves;
        this.curves = registry;
    }

    /**
     * An existing mnemonic is kept only if it names a known standard curve. Otherwise the default
     * curve is added to the standard curves and the key is pointed at it. register first ensures
     * the key's channel entry and adds one to its count, then updateMnemonic saves the default
     * mnemonic and rebuilds the macro so that it reports the new value.
     */
    private synchronized void registerDefault(@NotNull String key, @NotNull String name,
                                              @NotNull String defaultMnemonic, @NotNull Curve defaultCurve) {
        final String currentMnemonic = channelsIdentifier.getChannel(key);
        if (currentMnemonic != null && standardCurves.getCurve(currentMnemonic) != null) {
            register(key, name);
            return;
        }
        // Copies the current curves into a mutable map, puts the default under its mnemonic
        // (replacing any curve of that name), and saves the whole map back.
        final Map<String, Curve> stdCurves = new HashMap<>(standardCurves.getCurves());
        stdCurves.put(defaultMnemonic, defaultCurve);
        standardCurves.saveToSettings(stdCurves);

        register(key, name);
        updateMnemonic(key, defaultMnemonic);
    }

    /**
     * Ensures the key is present in the channel map without overriding a chosen mnemonic, then
     * records one more registration. The IdentifiedChannel carries only the display name, because
     * getCurvesConfig reads the mnemonic and unit from ChannelsIdentifier each time.
     */
    private synchronized void register(@NotNull String key, @NotNull String name) {
        channelsIdentifier.setChannelIfNotFound(key, null);
        curves.putIfAbsent(pipes, standardCurves, channelsIdentifier, key, new IdentifiedChannel(name, null, null));
    }

    /**
     * With either default missing the key is registered plainly. When no standard curves exist at
     * all, the default is always installed.
     */
    private void register(@NotNull String key, @NotNull String name, @Nullable String defaultMnemonic,
                          @Nullable Curve defaultCurve) {
        if (defaultMnemonic == null || defaultCurve == null) {
            register(key, name);
            return;
        }

        final Map<String, Curve> stdCurves = standardCurves.getCurves();
        if (stdCurves.isEmpty()) {
            registerDefault(key, name, defaultMnemonic, defaultCurve);
            return;
        }

        // Default curve is only added when every standard curve is already identified by some channel
        final Map<String, String> identifiedCurves = channelsIdentifier.getConfiguredChannels();
        // Example: standard curves {A, B} with channels {k1→A, k2→B, k3→null} pass, since 2 ≤ 3
        // and both A and B appear as values, so the default is installed; with only k1→A, B is
        // unmatched and the plain path is taken.
        if (identifiedCurves != null && stdCurves.size() <= identifiedCurves.size() &&
                identifiedCurves.values().containsAll(stdCurves.keySet())) {
            registerDefault(key, name, defaultMnemonic, defaultCurve);
            return;
        }

        register(key, name);
    }

    /**
     * Lowers each key's count by one; a key also registered by another caller keeps its macro
     * until its own count reaches zero.
     */
    private void remove(@NotNull Set<String> keys) {
        keys.forEach(curves::remove);
    }

    @NotNull
    private AutoCloseable registerAutoCloseable(@NotNull Map<String, IdentifiedChannel> channels) {
        final Set<String> registeredKeys = new HashSet<>();
        for (Map.Entry<String, IdentifiedChannel> channel : channels.entrySet()) {
            final IdentifiedChannel identifiedChannel = channel.getValue();
            final String key = channel.getKey();
            registeredKeys.add(key);

            register(key, identifiedChannel.getName(), identifiedChannel.getDefaultMnemonic(),
                    identifiedChannel.getDefaultCurve());
        }
        return () -> remove(registeredKeys);
    }

    /**
     * Registration has already happened when the action is created; the AutoCloseable built by
     * registerAutoCloseable is what later removes the keys.
     */
    public Live.Action register(@NotNull Live live, @NotNull Map<String, IdentifiedChannel> channels) throws Exception {
        return live.describeAction("Register channels id.", registerAutoCloseable(channels));
    }

    public Curve getStandardCurve(String mnemonic) {
        return standardCurves.getCurve(mnemonic);
    }

    @Nullable
    public String getMnemonic(@NotNull String key) {
        return channelsIdentifier.getChannel(key);
    }

    @Nullable
    public String getUnit(@NotNull String key) {
        return channelsIdentifier.getUnit(key);
    }

    private void setMnemonic(@NotNull String key, @Nullable String mnemonic) {
        channelsIdentifier.setChannel(key, mnemonic);
    }

    private void setUnit(@NotNull String key, @Nullable String unit) {
        channelsIdentifier.setUnit(key, unit);
    }

    /**
     * The mnemonic is set before the macro is rebuilt because updatePipesMacro reads it back from
     * channelsIdentifier; save writes the whole Config, including any earlier changes not yet
     * saved.
     */
    public void updateMnemonic(@NotNull String key, @Nullable String mnemonic) {
        setMnemonic(key, mnemonic);
        channelsIdentifier.save();
        curves.updatePipesMacro(pipes, standardCurves, channelsIdentifier, key);
    }

    @NotNull
    public Map<String, IdentifiedChannel> getCurvesConfig() {
        final Map<String, IdentifiedChannel> curvesConfig = new HashMap<>();
        curves.entrySet()
                .forEach(entry -> curvesConfig.put(entry.getKey(),
                        new IdentifiedChannel(entry.getValue().getName(), getMnemonic(entry.getKey()),
                                getUnit(entry.getKey()))));

        return curvesConfig;
    }

    public void setCurvesConfig(@NotNull Map<String, IdentifiedChannel> curvesConfig) {
        // A key counts as changed when its mnemonic or unit differs from the stored value, and a
        // null entry clears both. Values are written for every key in the input, but macros are
        // rebuilt only for changed keys and only after a single save.
        final List<String> changed = new LinkedList<>();
        curvesConfig.forEach((key, identifiedChannel) -> {
            final String mnemonic = identifiedChannel == null ? null : identifiedChannel.getMnemonic();
            final String unit = identifiedChannel == null ? null : identifiedChannel.getUnit();

            if (!Objects.equals(mnemonic, channelsIdentifier.getChannel(key))
                    || !Objects.equals(unit, channelsIdentifier.getUnit(key)))
                changed.add(key);

            setMnemonic(key, mnemonic);
            setUnit(key, unit);
        });

        channelsIdentifier.save();
        changed.forEach(key -> curves.updatePipesMacro(pipes, standardCurves, channelsIdentifier, key));
    }

    /**
     * Serves two roles: a configuration view (name, mnemonic, unit) and a registration request
     * (name, default mnemonic, default curve). Each constructor fills one set of fields and leaves
     * the other null.
     */
    public static class IdentifiedChannel {
        private final String name;
        private final String mnemonic;
        private final String unit;
        private final String defaultMnemonic;
        private final Curve defaultCurve;

        public IdentifiedChannel(@NotNull String name, @Nullable String mnemonic, @Nullable String unit) {
            this.name = name;
            this.mnemonic = mnemonic;
            this.unit = unit;
            this.defaultMnemonic = null;
            this.defaultCurve = null;
        }

        /**
         * Here unit and color describe the default curve, which is built together with the
         * channel's name; the channel's own mnemonic and unit stay null.
         */
        public IdentifiedChannel(@NotNull String name, @Nullable String defaultMnemonic, @Nullable String unit,
                                 @Nullable String color) {
            this.name = name;
            this.mnemonic = null;
            this.unit = null;
            this.defaultMnemonic = defaultMnemonic;
            this.defaultCurve = new Curve(unit, color, name, null, null);
        }

        @NotNull
        public String getName() {
            return name;
        }

        @Nullable
        public String getMnemonic() {
            return mnemonic;
        }

        @Nullable
        public String getUnit() {
            return unit;
        }

        @Nullable
        public String getDefaultMnemonic() {
            return defaultMnemonic;
        }

        @Nullable
        public Curve getDefaultCurve() {
            return defaultCurve;
        }

        @Override
        public String toString() {
            return LiveJson.toJson(this);
        }
    }


    /**
     * Holds per-key display data, registration counts and the currently installed macro action.
     * Every mutating method is synchronized on the registry, while get and entrySet read the
     * concurrent maps directly.
     */
    static final class Registry {
        private final ConcurrentMap<String, IdentifiedChannel> channels = new ConcurrentHashMap<>();
        // Number of registrations per key; the channel is dropped when it reaches zero
        private final ConcurrentMap<String, Integer> counters = new ConcurrentHashMap<>();
        private final ConcurrentMap<String, Live.Action> actions = new ConcurrentHashMap<>();


        @Nullable
        IdentifiedChannel get(@NotNull String key) {
            return channels.get(key);
        }

        @NotNull
        Set<Map.Entry<String, IdentifiedChannel>> entrySet() {
            return channels.entrySet();
        }

        synchronized void putIfAbsent(@NotNull Live.Pipes pipes, @NotNull StandardCurves standardCurves,
                                      @NotNull ChannelsIdentifier channelsIdentifier, @NotNull String key,
                                      @NotNull IdentifiedChannel channel) {
            // The macro is rebuilt on every registration, not only the first, so a repeated
            // register refreshes it from the current mnemonic; putIfAbsent keeps the name given by
            // the first registrant.
            final Integer count = counters.get(key);
            updatePipesMacro(pipes, standardCurves, channelsIdentifier, key);
            counters.put(key, count == null ? 1 : count + 1);
            channels.putIfAbsent(key, channel);
        }

        synchronized void updatePipesMacro(@NotNull Live.Pipes pipes,
                                           @NotNull StandardCurves standardCurves,
                                           @NotNull ChannelsIdentifier channelsIdentifier,
                                           @NotNull String key) {
            try {
                final String mnemonic = channelsIdentifier.getChannel(key);
                // The unit comes from the standard curve named by the mnemonic; an unset or
                // unknown mnemonic gives null, which the function turns into an empty string.
                final String uom = mnemonic == null ? null :
                        standardCurves.getCurve(mnemonic) == null ? null : standardCurves.getCurve(mnemonic).unit();
                // The previous macro for the key is undone before the new one is added, so each
                // key has at most one macro that the registry tracks.
                final Live.Action action = actions.remove(key);
                if (action != null) {
                    action.undo();
                }
                actions.put(key, pipes.addInstanceModule(new CurveIdentifierPipesFunction(key, mnemonic, uom)));
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }

        synchronized void remove(@NotNull String key) {
            // Example: two registrations give a count of 2; the first remove leaves 1 and keeps
            // the macro, and the second reaches 0, drops the channel and undoes its macro. The new
            // count is stored even when it reaches zero.
            final int count = counters.getOrDefault(key, 0) - 1;
            counters.put(key, count);
            if (count <= 0) {
                channels.remove(key);
                final Live.Action action = actions.get(key);
                if (action != null)
                    action.undo();
                actions.remove(key);
            }
        }
    }
}
