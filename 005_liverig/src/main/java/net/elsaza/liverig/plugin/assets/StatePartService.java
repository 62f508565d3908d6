/*
 * Exposes an asset's whole state as a read-only part under the key "state": getPart wraps
 * listState for the id, and setPart always throws UnsupportedOperationException. The nested
 * Observer turns each state change into a generic partSet notification with the "state" key.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class StatePartService implements AssetPartService<AssetStatePart> {
    public static final String STATE = "state";
    private final AssetStateService assetStateService;

    StatePartService(AssetStateService assetStateService) {
        this.assetStateService = assetStateService;
    }

    @NotNull
    @Override
    public String getPartKey() {
        return STATE;
    }

    @NotNull
    @Override
    public Class<AssetStatePart> getPartClass() {
        return AssetStatePart.class;
    }

    @Override
    public @Nullable AssetStatePart getPart(@NotNull String id) {
        // Never returns null despite the annotation; for an unknown asset listState gives an empty
        // map, so the part is empty.
        return new AssetStatePart(assetStateService.listState(id));
    }

    @Override
    public void setPart(@NotNull String id, @Nullable AssetStatePart data) {
        throw new UnsupportedOperationException("setPart");
    }

    static class Observer implements AssetStateObserver {
        private final ObserverCollection<?> observers;

        Observer(ObserverCollection<?> observers) {
            this.observers = observers;
        }

        @Override
        public void stateSet(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry setting) {
            // The key, level and entry are dropped; listeners learn only which asset's state part
            // changed.
            observers.forEach(AssetPartObserver.class, o -> o.partSet(id, STATE));
        }
    }
}
