/*
 * Feeds query results into the AUTO level of one asset's state key, and writes an entry only when
 * it differs from the one already stored. Each event row becomes a StateEntry that takes its data,
 * uom and description from the row and its source, log and extra flags from the constructor.
 * Subclasses can redirect rows to another asset id or veto updates through shouldUpdate.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Map;
import java.util.Objects;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Query listener that stores the received events as state entries.
 * The received keys apply only to the AUTO level.
 */
public class AssetStateQueryListener implements QueryListener {
    @NotNull
    protected final AssetStateService assetStateService;
    @NotNull
    private final String id;
    @NotNull
    private final String key;
    @NotNull
    private final String source;
    @Nullable
    private final Boolean log;
    @Nullable
    private final Boolean extra;

    /**
     * Creates new query listener to populate the STATE.
     * @param assetTypeService   asset type service providing the state service
     * @param id                 id of the asset to populate to
     * @param key                state key to populate to
     * @param source             name of the source
     * @param log                if the key should be logged
     * @param extra              if the key should be part of the extra fields
     */
    public AssetStateQueryListener(@NotNull AssetTypeService assetTypeService,
                                   @NotNull String id,
                                   @NotNull String key,
                                   @NotNull String source,
                                   @Nullable Boolean log,
                                   @Nullable Boolean extra) {
        this.id = id;
        this.key = key;
        this.source = source;
        this.log = log;
        this.extra = extra;
        // Fails with NullPointerException at construction when the asset type has no
        // AssetStateService.
        assetStateService = Objects.requireNonNull(assetTypeService.getPartService(AssetStateService.class));
    }

    /**
     * @return id of the asset of this listener
     */
    protected @NotNull String getId() {
        return id;
    }

    @Override
    public void onControl(ControlEvent controlEvent) {
        // no op

    }

    /**
     * @param queryEvent query that was registered
     * @param history unused
     */
    @Override
    public void onEvent(QueryEvent queryEvent, boolean history) {
        // Every row of the event is handled, whether or not it is history.
        queryEvent.forEach(this::onEvent);
    }

    protected void onEvent(Map<String, Object> queryData) {
        // Default route sends rows to this listener's own asset id; subclasses can override it to
        // pick another id.
        onEvent(id, queryData);
    }

    @SuppressWarnings("UnusedDeclaration")
    protected void onEvent(String id, Map<String, Object> queryData) {
        final StateEntry entry = new StateEntry();
        entry.setData(queryData.get("data"));
        entry.setSource(source);
        entry.setLog(log);
        entry.setExtra(extra);
        // uom and description are stored as strings; a missing value stays null.
        entry.setUom(nullableValueOf(queryData.get("uom")));
        entry.setDescription(nullableValueOf(queryData.get("description")));

        // Compares against the stored AUTO value only, not the merged one.
        final StateEntry old = assetStateService.getState(id, key, StateEntry.Level.AUTO);
        // Equal entries are not written again, so repeated identical rows cause no store or
        // notification.
        if (!entry.equals(old) && shouldUpdate(entry, old)) {
            assetStateService.setState(id, key, StateEntry.Level.AUTO, entry);
        }
    }

    /**
     * Used to compare the new entry and old entry when they differ.
     * @param entry new entry
     * @param old   old entry
     * @return true iff the new entry should replace the old in the state
     */
    protected boolean shouldUpdate(@NotNull StateEntry entry, @Nullable StateEntry old) {
        // Hook for subclasses; called only when the entries differ, and returns true here, so
        // every change is written.
        return true;
    }

    @Nullable
    private static String nullableValueOf(@Nullable Object o) {
        return o == null ? null : o.toString();
    }
}
