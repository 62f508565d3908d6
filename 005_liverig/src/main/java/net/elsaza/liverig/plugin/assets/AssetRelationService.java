/*
 * Defines storage and lookup of relations between assets: creating, saving, deleting and fetching
 * them by id, and querying them from the source or destination side. The queries filter by tag and
 * parents, and optionally by a point in time or a time range. The deprecated defaults only fill
 * the parents filter with null and delegate to the newer queries.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;

import net.elsaza.live.Live;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetRelationService {
    @NotNull AssetRelation create();

    int save(@NotNull AssetRelation model);

    void delete(int id);

    /**
     * Takes an asset id and a part id together, unlike delete, which takes a single relation id.
     */
    void deleteAll(@NotNull String assetId, @NotNull String partId);

    /**
     * Declared to throw a checked Exception, so callers must handle a failed registration.
     */
    @NotNull Live.Action registerObserver(@NotNull Live live, @NotNull AssetRelationObserver observer) throws Exception;

    /**
     * May return null, so callers must check the result before using it.
     */
    @Nullable AssetRelation get(int id);

    /**
     * Returns relations whose source is the specified asset
     * @param type the asset type
     * @param id the asset id
     * @param tag the relation tag, may be null
     */
    @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String parents);

    /**
     * @see AssetRelationService#getBySrc(String, String, String, String)
     */
    @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String parents, long timestamp);

    /**
     * @see AssetRelationService#getBySrc(String, String, String, String, long)
     */
    @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String parents, long timestamp, long endTimestamp);

    /**
     * Returns relations whose destination is the specified asset
     * @param type the asset type
     * @param id the asset id
     * @param tag the relation tag, may be null
     */
    @NotNull Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String parents);

    /**
     * @see AssetRelationService#getByDst(String, String, String, String)
     */
    @NotNull Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String parents, long timestamp);

    /**
     * @see AssetRelationService#getByDst(String, String, String, String)
     */
    @NotNull Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String parents, long timestamp, long endTimestamp);

    /**
     * Returns the reverse relation of one specific relation
     */
    @NotNull Collection<AssetRelation> getBySibling(@NotNull AssetRelation assetRelation);

    /**
     * Delegates to the four-argument form with parents set to null.
     */
    @Deprecated @NotNull default Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag) {
        return getBySrc(type, id, tag, null);
    }

    /**
     * The same with a point in time; parents is again null.
     */
    @Deprecated @NotNull default Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag, long timestamp) {
        return getBySrc(type, id, tag, null, timestamp);
    }

    /**
     * Destination-side counterpart of the deprecated source query, delegating with null parents.
     */
    @Deprecated @NotNull default Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag) {
        return getByDst(type, id, tag, null);
    }

    /**
     * Timestamped destination query that delegates to the five-argument form with null parents.
     */
    @Deprecated @NotNull default Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag, long timestamp) {
        return getByDst(type, id, tag, null, timestamp);
    }

}
