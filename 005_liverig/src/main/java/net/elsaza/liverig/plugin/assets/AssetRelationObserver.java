/*
 * Receives relation save and delete callbacks, each empty by default, so implementers override
 * only the ones they need.
 */
package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;

public interface AssetRelationObserver {
    default void assetRelationSaved(@NotNull AssetRelation model) {
    }

    default void assetRelationDeleted(@NotNull AssetRelation model) {
    }
}
