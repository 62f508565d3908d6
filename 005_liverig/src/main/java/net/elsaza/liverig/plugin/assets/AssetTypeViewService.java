/*
 * Defines a typed view of an asset type, converting between untyped maps and the view class T by a
 * LiveJson round-trip. Create, update, delete and list default to throwing
 * ViewMethodNotAllowedException, so an implementation overrides only what it supports. Map-taking
 * overloads convert with toView and then call the typed overload. Every getAsView overload ends in
 * the GetAsViewParameters variant.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Map;

import net.elsaza.live.LiveJson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface AssetTypeViewService<T> {
    @NotNull
    Class<T> getViewClass();

    @NotNull
    default T toView(@NotNull Map<String, ?> map) {
        // The map is serialized to a JSON tree and then read into the view class, so map keys must
        // match the view's JSON field names.
        return LiveJson.fromJson(LiveJson.toJsonTree(map), getViewClass());
    }

    @NotNull
    default Map<String, Object> toMap(@NotNull T data) {
        // Read back through the raw Map.class, so the element types are whatever LiveJson produces
        // and the generic return type is unchecked.
        return LiveJson.fromJson(LiveJson.toJsonTree(data), Map.class);
    }

    @NotNull
    default String createFromView(@NotNull T data) throws AssetViewException {
        throw new ViewMethodNotAllowedException("createFromView");
    }

    @NotNull
    default String createFromView(@NotNull Map<String, ?> map) throws AssetViewException {
        // An implementation that overrides only the typed createFromView also gets map input for
        // free through this conversion.
        return createFromView(toView(map));
    }

    @Nullable
    default T updateFromView(@NotNull String id, @NotNull T data) throws AssetViewException {
        throw new ViewMethodNotAllowedException("updateFromView");
    }

    @Nullable
    default T updateFromView(@NotNull String id, @NotNull Map<String, ?> map) throws AssetViewException {
        return updateFromView(id, toView(map));
    }

    default void deleteFromView(@NotNull String id) throws AssetViewException {
        throw new ViewMethodNotAllowedException("deleteFromView");
    }

    @Nullable
    default T getAsView(@NotNull String id) {
        // Supplies null extra parameters with the flag set to true, the same values the deprecated
        // overloads pass along with their timestamp or range.
        return getAsView(id, new GetAsViewParameters(null, true));
    }

    /**
     * @deprecated Use {@link #getAsView(String, GetAsViewParameters)}
     */
    @Deprecated
    @Nullable
    default T getAsView(@NotNull String id, long timestamp) {
        return getAsView(id, new GetAsViewParameters.WithTimestamp(timestamp, null, true));
    }

    /**
     * @deprecated Use {@link #getAsView(String, GetAsViewParameters)}
     */
    @Deprecated
    @Nullable
    default T getAsView(@NotNull String id, long begin, long end) {
        return getAsView(id, new GetAsViewParameters.WithRange(begin, end, null, true));
    }

    @Nullable
    default T getAsView(@NotNull String id, @NotNull Map<String, ?> params) {
        return getAsView(id, new GetAsViewParameters(params, true));
    }

    /**
     * @deprecated Use {@link #getAsView(String, GetAsViewParameters)}
     */
    @Deprecated
    @Nullable
    default T getAsView(@NotNull String id, long timestamp, @NotNull Map<String, ?> params) {
        return getAsView(id, new GetAsViewParameters.WithTimestamp(timestamp, params, true));
    }

    /**
     * @deprecated Use {@link #getAsView(String, GetAsViewParameters)}
     */
    @Deprecated
    @Nullable
    default T getAsView(@NotNull String id, long begin, long end, @NotNull Map<String, ?> params) {
        return getAsView(id, new GetAsViewParameters.WithRange(begin, end, params, true));
    }

    @Nullable
    default T getAsView(@NotNull String id, @NotNull GetAsViewParameters parameters) {
        // Hands itself and the id to the parameters object, so the timestamp, range and plain
        // variants can decide which lookup to make; implementations override this to serve real
        // data.
        return parameters.fallback(this, id);
    }

    @NotNull
    default Collection<? extends T> listAsView() throws ViewMethodNotAllowedException {
        throw new ViewMethodNotAllowedException("listAsView");
    }

    @Nullable
    default AssetPermissionView toPermissionView(@NotNull String id) {
        // Resolves the view first, so an id with no view gives null without calling the typed
        // overload.
        T data = getAsView(id);
        return data != null ? toPermissionView(data) : null;
    }

    @Nullable
    default AssetPermissionView toPermissionView(@NotNull T data) {
        // No permission view by default; overriding this typed form also changes the id and map
        // variants, since both end here.
        return null;
    }

    @Nullable
    default AssetPermissionView toPermissionView(@NotNull Map<String, ?> map) {
        // Usa o toPermissionView(T data) para garantia de todo o fluxo passar pelo toView(...)
        return toPermissionView(toView(map));
    }
}
