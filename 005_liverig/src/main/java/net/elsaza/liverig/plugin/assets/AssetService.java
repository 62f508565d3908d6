/*
 * A registry of asset types: it looks up a type's service, lists type names, and registers types
 * and observers, each registration returning a Live.Action. The default register wraps a plain
 * AssetTypeBase in an AssetTypeServiceBuilder and delegates to the builder overload.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.List;

import net.elsaza.live.Live;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetService {
    @Nullable
    AssetTypeService get(@NotNull String type);

    @NotNull
    List<String> getTypes();

    Live.Action register(@NotNull Live live, @NotNull String type, @NotNull AssetTypeServiceBuilder builder) throws Exception;

    default Live.Action register(@NotNull Live live, @NotNull String type, @NotNull AssetTypeBase service) throws Exception {
        return register(live, type, new AssetTypeServiceBuilder(service));
    }

    Live.Action registerObserver(@NotNull Live live, @NotNull String type, @NotNull AssetObserver observer) throws Exception;

    Live.Action registerTypeObserver(@NotNull Live live, @NotNull AssetTypeObserver assetTypeObserver) throws Exception;
}
