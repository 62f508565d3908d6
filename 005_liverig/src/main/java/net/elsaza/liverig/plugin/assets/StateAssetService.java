/*
 * Manages per-asset state entries stored under each asset's "state" settings node. A loading cache
 * creates one AssetState per asset id on demand and routes its change callback to stateSet, which
 * passes each change to AssetStateObserver listeners in the base's observer collection. An
 * AssetObserver registered in the constructor evicts an asset's cached state when the asset is
 * deleted. Public reads and writes first check that base knows the id, so an unknown asset gives
 * an empty result, null or no action instead of new state. Logged-history queries read the
 * settings log for one key and level.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.settings.SettingLogReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StateAssetService implements AssetStateService {

    /**
     * Child node name under each asset's settings node.
     */
    private static final String STATE = "state";
    private final AssetTypeBase base;
    private final EntityContext entityContext;
    private final LoadingCache<String, AssetState> state;

    public StateAssetService(@NotNull AssetTypeBase base,
                             @NotNull EntityContext entityContext,
                             @NotNull SettingsNode assetRoot,
                             @Nullable ExtraFieldService extraFieldService) {
        // Default factory: builds an AssetState with the qualifier base gives for the id and an
        // extra field service that may be null.
        this(base, entityContext, assetRoot, (id, stateRoot, stateObserver) ->
                new AssetState(stateRoot, base.qualifier(id), stateObserver, extraFieldService)
        );
    }

    public StateAssetService(@NotNull AssetTypeBase base,
                             @NotNull EntityContext entityContext,
                             @NotNull SettingsNode assetRoot,
                             @NotNull StateAssetService.NewAssetState newAssetState) {
        this.base = base;
        this.entityContext = entityContext;
        // No size or time limit is set, so entries stay until invalidated. For id "x" the loader
        // uses assetRoot.cd("x").cd("state"), and the callback it passes keeps the id, so changes
        // are reported for the right asset.
        this.state = CacheBuilder.newBuilder().build(CacheLoader.from(id ->
            newAssetState.newAssetState(id,
                assetRoot.cd(id).cd(STATE),
                (key, level, value) -> stateSet(id, key, level, value)
            )));
        // Registered at construction, so deleting an asset drops its cached AssetState from then
        // on.
        base.getObservers().addObserver(new Observer());
    }

    private void stateSet(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry value) {
        // Runs when an AssetState reports a change; it passes the asset id captured by the cache
        // loader, along with the key, level and value, to AssetStateObserver listeners.
        base.getObservers().forEach(AssetStateObserver.class, o -> o.stateSet(id, key, level, value));
    }

    @FunctionalInterface
    public interface NewAssetState {
        @NotNull AssetState newAssetState(@NotNull String id,
                                          @NotNull SettingsNode stateRoot,
                                          @NotNull AssetState.Observer stateObserver);
    }

    private class Observer implements AssetObserver {
        @Override
        public void assetDeleted(@NotNull String id) {
            state.invalidate(id);
        }
    }

    @Override
    public @NotNull AssetState getAssetState(@NotNull String id) {
        // Loads and caches on first access with no existence check; the public methods below check
        // with base before calling it.
        return state.getUnchecked(id);
    }

    @Override
    public @NotNull Map<String, EnumMap<StateEntry.Level, StateEntry>> listState(@NotNull String id) {
        if (base.get(id) == null) {
            return Collections.emptyMap();
        }
        return getAssetState(id).list();
    }

    @Override
    public @Nullable StateEntry getState(@NotNull String id, @NotNull String key, @Nullable StateEntry.Level level) {
        if (base.get(id) == null) {
            return null;
        }
        return getAssetState(id).get(key, level);
    }

    @Override
    public void setState(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry state) {
        if (base.get(id) == null) {
            return;
        }
        AssetState assetState = getAssetState(id);
        // A null entry means delete the key at that level instead of storing null.
        if (state != null) {
            assetState.set(key, level, state);
        } else {
            assetState.delete(key, level);
        }
    }

    @NotNull
    private SettingLogReader settingLogReader(@NotNull String assetId, @NotNull String key, @NotNull StateEntry.Level level) {
        AssetState assetState = getAssetState(assetId);
        return new SettingLogReader(entityContext, assetState.settingsNode(key, level));
    }

    @Override
    public @NotNull Collection<SettingLogData> stateLoggedSettings(@NotNull String assetId, @NotNull String key, @NotNull StateEntry.Level level) {
        // Only LEGACY has a null path, so asking for LEGACY history always gives an empty list.
        if (level.getPath() == null) {
            return Collections.emptyList();
        }
        if (base.get(assetId) == null) {
            return Collections.emptyList();
        }
        SettingLogReader loggedReader = settingLogReader(assetId, key, level);
        // loggedSettingsExact reads the log for the node returned by settingsNode(key, level) and
        // maps each record to SettingLogData.
        return loggedReader.loggedSettingsExact()
            .map(SettingLogData::new)
            .collect(Collectors.toList());
    }

    @Override
    public @Nullable StateEntry loggedStateById(@NotNull String assetId, @NotNull String key, @NotNull StateEntry.Level level, @NotNull Integer settingsId) {
        // As in stateLoggedSettings: LEGACY or an unknown asset gives null before any log is read.
        if (level.getPath() == null) {
            return null;
        }
        if (base.get(assetId) == null) {
            return null;
        }
        SettingLogReader loggedReader = settingLogReader(assetId, key, level);
        return loggedReader.loggedSettingsById(settingsId, StateEntry.class);
    }
}
