/*
 * Adds a relation-loaded callback, empty by default, to the save and delete callbacks.
 */
package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;

public interface AssetRelationLoadedObserver extends AssetRelationObserver {
    default void assetRelationLoaded(@NotNull AssetRelation model) {
    }
}
