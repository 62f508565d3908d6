/*
 * Observer that gets state changes for an asset identified by id.
 */
package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetStateObserver extends AssetObserver {
    void stateSet(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry entry);
}
