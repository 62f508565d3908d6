/*
 * Value objects describing how a view is requested: optional extra params, plus in the subclasses
 * a single timestamp or a begin/end range. Equality and hashing cover the params and the
 * subclass's numbers but not the deprecatedFallback flag, so requests that differ only in that
 * flag are one key in CachingAssetTypeViewService. fallback maps a parameter object back onto the
 * older AssetTypeViewService overloads: the base class calls getAsView(id) or getAsView(id,
 * params) unless the flag is set, and then returns null. The subclasses call their timestamp or
 * range overloads, or, when flagged, drop their numbers and make the base call.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetAsViewParameters {

    @Nullable
    private final Map<String, ?> params;

    /**
     * transient only affects Java serialization; the flag is also left out of equals and hashCode.
     */
    private final transient boolean deprecatedFallback;

    public GetAsViewParameters() {
        this(null, false);
    }

    public GetAsViewParameters(@NotNull Map<String, ?> params) {
        this(params, false);
    }

    /**
     * Package-private, so only code in this package can set the flag.
     */
    GetAsViewParameters(@Nullable Map<String, ?> params, boolean deprecatedFallback) {
        this.params = params;
        this.deprecatedFallback = deprecatedFallback;
    }

    @Nullable
    public Map<String, ?> getParams() {
        return params;
    }

    boolean isDeprecatedFallback() {
        return deprecatedFallback;
    }

    @Nullable
    <T> T fallback(@NotNull AssetTypeViewService<T> assetTypeViewService, @NotNull String id) {
        // A flagged base request has nothing to fall back to and yields null.
        if (isDeprecatedFallback()) {
            return null;
        } else {
            return baseFallback(assetTypeViewService, id);
        }
    }

    @Nullable
    <T> T baseFallback(@NotNull AssetTypeViewService<T> assetTypeViewService, @NotNull String id) {
        Map<String, ?> params = getParams();
        // Without params the plain single-argument overload is used.
        return params == null ?
                assetTypeViewService.getAsView(id) : assetTypeViewService.getAsView(id, params);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps a base object from equaling a subclass; new
        // GetAsViewParameters() and new WithTimestamp(5) differ even though both have null params.
        if (o == null || getClass() != o.getClass()) return false;
        GetAsViewParameters that = (GetAsViewParameters) o;
        return Objects.equals(params, that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(params);
    }

    public static class WithTimestamp extends GetAsViewParameters {

        private final long timestamp;

        /**
         * Implicitly calls the no-argument base constructor, so params stay null and the flag
         * false.
         */
        public WithTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public WithTimestamp(long timestamp, @NotNull Map<String, ?> params) {
            super(params);
            this.timestamp = timestamp;
        }

        WithTimestamp(long timestamp, @Nullable Map<String, ?> params, boolean deprecatedFallback) {
            super(params, deprecatedFallback);
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Nullable
        @Override
        <T> T fallback(@NotNull AssetTypeViewService<T> assetTypeViewService, @NotNull String id) {
            if (isDeprecatedFallback()) {
                // When flagged the timestamp is dropped; baseFallback is called directly, so the
                // base rule of returning null for a flagged request does not apply here.
                return super.baseFallback(assetTypeViewService, id);
            } else {
                Map<String, ?> params = getParams();
                return params == null ?
                        assetTypeViewService.getAsView(id, getTimestamp()) :
                        assetTypeViewService.getAsView(id, getTimestamp(), params);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            WithTimestamp that = (WithTimestamp) o;
            // The timestamp takes part in equality, so WithTimestamp(5) and WithTimestamp(6) are
            // distinct cache keys.
            return timestamp == that.timestamp;
        }

        @Override
        public int hashCode() {
            // Folds the parent's params hash together with the timestamp, matching equals.
            return Objects.hash(super.hashCode(), timestamp);
        }
    }

    public static class WithRange extends GetAsViewParameters {

        private final long begin;

        private final long end;

        /**
         * No check is made that begin is at most end; the values are passed on as given.
         */
        public WithRange(long begin, long end) {
            this.begin = begin;
            this.end = end;
        }

        public WithRange(long begin, long end, @NotNull Map<String, ?> params) {
            super(params);
            this.begin = begin;
            this.end = end;
        }

        WithRange(long begin, long end, @Nullable Map<String, ?> params, boolean deprecatedFallback) {
            super(params, deprecatedFallback);
            this.begin = begin;
            this.end = end;
        }

        public long getBegin() {
            return begin;
        }

        public long getEnd() {
            return end;
        }

        @Nullable
        @Override
        <T> T fallback(@NotNull AssetTypeViewService<T> assetTypeViewService, @NotNull String id) {
            if (isDeprecatedFallback()) {
                // As with WithTimestamp, a flagged request drops both bounds and uses the base
                // call.
                return super.baseFallback(assetTypeViewService, id);
            } else {
                Map<String, ?> params = getParams();
                return params == null ?
                        assetTypeViewService.getAsView(id, getBegin(), getEnd()) :
                        assetTypeViewService.getAsView(id, getBegin(), getEnd(), params);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            WithRange withRange = (WithRange) o;
            // Both bounds must match, so ranges (1, 5) and (1, 6) are different keys.
            return begin == withRange.begin &&
                    end == withRange.end;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), begin, end);
        }
    }

}
