/*
 * Wraps another AssetTypeViewService and memoizes its single-asset view reads in a Guava
 * LoadingCache keyed by id plus the GetAsViewParameters object. Every getAsView overload builds a
 * parameter object and funnels into the overload that reads the cache. A miss runs the private
 * loader, which asks the wrapped service and stores the answer in an Optional, so a null view is
 * cached too. Create, update and delete first pass through to the wrapped service, then evict
 * every cached entry for the affected id; all other calls delegate unchanged.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CachingAssetTypeViewService<T> implements AssetTypeViewService<T> {

    private final AssetTypeViewService<T> assetTypeViewService;
    /**
     * Values are Optional because a Guava loader may not return null; an empty Optional is how a
     * missing view gets cached.
     */
    private final LoadingCache<GetAsViewIdAndParameters, Optional<T>> cache;

    public CachingAssetTypeViewService(AssetTypeViewService<T> assetTypeViewService, long duration, TimeUnit unit) {
        // Defaults the cache bound to 256 entries.
        this(assetTypeViewService, duration, unit, 256);
    }

    public CachingAssetTypeViewService(AssetTypeViewService<T> assetTypeViewService, long duration, TimeUnit unit, long maximumSize) {
        this.assetTypeViewService = assetTypeViewService;
        // Entries expire a fixed time after they were loaded, however often they are read, and the
        // size bound evicts entries once it is exceeded; misses load through the private getAsView
        // below.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(duration, unit)
                .maximumSize(maximumSize)
                .build(CacheLoader.from(this::getAsView));
    }

    @NotNull
    private Optional<T> getAsView(@NotNull GetAsViewIdAndParameters getAsViewIdAndParameters) {
        // Optional.ofNullable turns a null answer from the wrapped service into an empty Optional
        // the cache can hold.
        return Optional.ofNullable(assetTypeViewService.getAsView(getAsViewIdAndParameters.getId(), getAsViewIdAndParameters.getParameters()));
    }

    private void invalidate(@NotNull String id) {
        // Keys are collected into a list before invalidateAll, and every parameter variant of the
        // id is dropped; e.g. keys (a, default), (a, WithTimestamp 5) and (b, default) lose the
        // first two for id "a". The scan costs time in proportion to the cache size.
        cache.invalidateAll(cache.asMap().keySet().stream()
                .filter(key -> id.equals(key.getId()))
                .collect(Collectors.toList()));
    }

    @NotNull
    @Override
    public Class<T> getViewClass() {
        return assetTypeViewService.getViewClass();
    }

    @NotNull
    @Override
    public T toView(@NotNull Map<String, ?> map) {
        return assetTypeViewService.toView(map);
    }

    @NotNull
    @Override
    public Map<String, Object> toMap(@NotNull T data) {
        return assetTypeViewService.toMap(data);
    }

    @NotNull
    @Override
    public String createFromView(@NotNull T data) throws AssetViewException {
        // Invalidating after creation matters because a read made before the asset existed may
        // have cached an empty result under this id.
        String id = assetTypeViewService.createFromView(data);
        invalidate(id);
        return id;
    }

    @NotNull
    @Override
    public String createFromView(@NotNull Map<String, ?> map) throws AssetViewException {
        String id = assetTypeViewService.createFromView(map);
        invalidate(id);
        return id;
    }

    @Nullable
    @Override
    public T updateFromView(@NotNull String id, @NotNull T data) throws AssetViewException {
        // The cache is cleared only after the wrapped update returns; if it throws, the old cached
        // views stay.
        T result = assetTypeViewService.updateFromView(id, data);
        invalidate(id);
        return result;
    }

    @Nullable
    @Override
    public T updateFromView(@NotNull String id, @NotNull Map<String, ?> map) throws AssetViewException {
        T result = assetTypeViewService.updateFromView(id, map);
        invalidate(id);
        return result;
    }

    @Override
    public void deleteFromView(@NotNull String id) throws AssetViewException {
        assetTypeViewService.deleteFromView(id);
        invalidate(id);
    }

    @Nullable
    @Override
    public T getAsView(@NotNull String id) {
        // Cache hits depend on GetAsViewParameters.equals, so separate calls each passing a fresh
        // default parameter object share one entry.
        return getAsView(id, new GetAsViewParameters());
    }

    @Deprecated
    @Nullable
    @Override
    public T getAsView(@NotNull String id, long timestamp) {
        return getAsView(id, new GetAsViewParameters.WithTimestamp(timestamp));
    }

    @Deprecated
    @Nullable
    @Override
    public T getAsView(@NotNull String id, long begin, long end) {
        return getAsView(id, new GetAsViewParameters.WithRange(begin, end));
    }

    @Nullable
    @Override
    public T getAsView(@NotNull String id, @NotNull Map<String, ?> params) {
        return getAsView(id, new GetAsViewParameters(params));
    }

    @Deprecated
    @Nullable
    @Override
    public T getAsView(@NotNull String id, long timestamp, @NotNull Map<String, ?> params) {
        return getAsView(id, new GetAsViewParameters.WithTimestamp(timestamp, params));
    }

    @Deprecated
    @Nullable
    @Override
    public T getAsView(@NotNull String id, long begin, long end, @NotNull Map<String, ?> params) {
        return getAsView(id, new GetAsViewParameters.WithRange(begin, end, params));
    }

    @Nullable
    @Override
    public T getAsView(@NotNull String id, @NotNull GetAsViewParameters parameters) {
        // getUnchecked wraps checked loader failures in an unchecked exception; orElse(null) turns
        // the cached empty Optional back into the null this interface returns.
        return cache.getUnchecked(new GetAsViewIdAndParameters(id, parameters)).orElse(null);
    }

    @NotNull
    @Override
    public Collection<? extends T> listAsView() throws ViewMethodNotAllowedException {
        // Listing is not cached and always reaches the wrapped service.
        return assetTypeViewService.listAsView();
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull String id) {
        return assetTypeViewService.toPermissionView(id);
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull T data) {
        return assetTypeViewService.toPermissionView(data);
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull Map<String, ?> map) {
        return assetTypeViewService.toPermissionView(map);
    }

    /**
     * Cache key pairing an asset id with its request parameters; equality and hashing use both
     * fields, so the same id with different parameters is cached separately.
     */
    private static final class GetAsViewIdAndParameters {

        @NotNull
        private final String id;

        @NotNull
        private final GetAsViewParameters parameters;

        private GetAsViewIdAndParameters(@NotNull String id, @NotNull GetAsViewParameters parameters) {
            this.id = id;
            this.parameters = parameters;
        }

        @NotNull
        public String getId() {
            return id;
        }

        @NotNull
        public GetAsViewParameters getParameters() {
            return parameters;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GetAsViewIdAndParameters that = (GetAsViewIdAndParameters) o;
            return Objects.equals(id, that.id) &&
                    Objects.equals(parameters, that.parameters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, parameters);
        }
    }
}
