/*
 * Registry of typed asset views keyed by qualifier type and view name; lookup may return null, and
 * registration needs a Live context.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.live.Live;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetViewService {
    @Nullable
    AssetTypeViewService<?> getView(@NotNull String qualifierType, @NotNull String viewName);

    Live.Action registerView(@NotNull Live context, @NotNull String qualifierType, @NotNull String viewName, @NotNull AssetTypeViewService<?> view) throws Exception;
}
