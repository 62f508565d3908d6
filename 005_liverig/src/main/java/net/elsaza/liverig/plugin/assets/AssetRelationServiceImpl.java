/*
 * Validates and forwards asset relation requests to an AssetRelationStore. The store keys assets
 * by int ids, while this API takes string ids. Each lookup and bulk delete first parses the string
 * id, and a non-numeric id gives an empty result or a no-op rather than an error; save rejects
 * such an id instead. The inner AssetRelationDelete turns this service into an AssetObserver, so
 * that deleting an asset of a given type removes every relation that touches it.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsRoot;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AssetRelationServiceImpl implements AssetRelationService {
    private static final String PLUGIN_ASSETS = "plugin-assets";
    private final AssetRelationStore store;

    AssetRelationServiceImpl(@NotNull SettingsRoot settings) {
        // The store is rooted at a node named relations under the plugin-assets home, and it
        // reloads its relations from there when it is constructed.
        this(new AssetRelationStore(settings.as(PLUGIN_ASSETS).home().cd("relations")));
    }

    @VisibleForTesting
    AssetRelationServiceImpl(@NotNull AssetRelationStore store) {
        this.store = store;
    }

    @Override
    public @NotNull AssetRelation create() {
        return new AssetRelation();
    }

    @Override
    public int save(@NotNull AssetRelation relation) {
        // Both ids must parse as int because the store keeps them as int, so "007" is accepted but
        // reads back as "7". Failing either check throws IllegalArgumentException before anything
        // is stored.
        Preconditions.checkArgument(isInteger(relation.getSrcId()), "Asset relation src id not numeric");
        Preconditions.checkArgument(isInteger(relation.getDstId()), "Asset relation dst id not numeric");
        return store.save(relation);
    }

    @Override
    public void delete(int id) {
        store.delete(id);
    }

    @Override
    public void deleteAll(@NotNull String type, @NotNull String id) {
        // A non-numeric id cannot match any stored relation, so nothing is deleted and no error is
        // raised.
        Integer id_ = integer(id);
        if (id_ != null)
            store.deleteAll(type, id_);
    }

    @Override
    public @NotNull Live.Action registerObserver(@NotNull Live live, @NotNull AssetRelationObserver observer) throws Exception {
        return store.getObservers().registerObserver(live, observer);
    }

    @Override
    public @Nullable AssetRelation get(int id) {
        return store.getById(id);
    }

    @Override
    public @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String dstType) {
        Integer id_ = integer(id);
        // An id that does not parse gives an empty list, since every stored source id is an int.
        return id_ != null ? store.getBySrc(type, id_, tag, dstType) : Collections.emptyList();
    }

    @Override
    public @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String dstType, long timestamp) {
        Integer id_ = integer(id);
        return id_ != null ? store.getBySrc(type, id_, tag, dstType, timestamp) : Collections.emptyList();
    }

    @Override
    public @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String dstType, long begin, long end) {
        Integer id_ = integer(id);
        return id_ != null ? store.getBySrc(type, id_, tag, dstType, begin, end) : Collections.emptyList();
    }

    @Override
    public @NotNull Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String srcType) {
        Integer id_ = integer(id);
        // The same parsing rule applies on the destination side: a non-numeric destination id
        // gives an empty list.
        return id_ != null ? store.getByDst(type, id_, tag, srcType) : Collections.emptyList();
    }

    @Override
    public @NotNull Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String srcType, long timestamp) {
        Integer id_ = integer(id);
        return id_ != null ? store.getByDst(type, id_, tag, srcType, timestamp) : Collections.emptyList();
    }

    @Override
    public @NotNull Collection<AssetRelation> getByDst(@NotNull String type, @NotNull String id, @Nullable String tag, @Nullable String srcType, long begin, long end) {
        Integer id_ = integer(id);
        return id_ != null ? store.getByDst(type, id_, tag, srcType, begin, end) : Collections.emptyList();
    }

    @Override
    public @NotNull Collection<AssetRelation> getBySibling(@NotNull AssetRelation sibling) {
        return store.getBySibling(sibling);
    }

    /**
     * Returns the parsed value or null, so callers can skip an unusable id without catching
     * exceptions; a leading sign is allowed, so "+5" gives 5.
     */
    private static @Nullable Integer integer(@NotNull String id) {
        try {
            return Integer.valueOf(id);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Runs the same parse as integer but only reports whether it succeeded; save uses it before
     * storing.
     */
    private static boolean isInteger(@NotNull String id) {
        try {
            Integer.parseInt(id);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Each call returns a new observer bound to one asset type, which clears that type's relations
     * when one of its assets is deleted.
     */
    public AssetObserver assetObserver(@NotNull String type) {
        return new AssetRelationDelete(type);
    }

    private class AssetRelationDelete implements AssetObserver {
        private final String type;

        private AssetRelationDelete(@NotNull String type) {
            this.type = type;
        }

        @Override
        public void assetDeleted(@NotNull String id) {
            // Goes through the outer deleteAll, so its numeric-id rule holds here too: a
            // non-numeric asset id leaves relations untouched.
            AssetRelationServiceImpl.this.deleteAll(type, id);
        }
    }
}
