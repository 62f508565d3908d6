/*
 * Keeps asset relations in memory and in a settings node. Each relation is indexed by id, by
 * source and by destination, so queries never scan every relation. Relations are held as
 * CompactAssetRelation with int ids and interned strings, and every read turns them back into a
 * fresh AssetRelation. Writes take the settings lock and then the instance lock, update the
 * indices through put or remove, persist the change, and only then notify observers outside both
 * locks. The constructor reloads the last assigned id and every stored relation, so ids keep
 * increasing across restarts.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.elsaza.live.SettingsNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AssetRelationStore {
    /**
     * byId holds one entry per stored id; the two multimaps hold the same objects, each under two
     * keys (see put).
     */
    private final Map<Integer, CompactAssetRelation> byId;
    /**
     * Keyed by source type, id and tag, with a second key whose tag is null that gathers every tag
     * of that source.
     */
    private final Multimap<TypeIdTag, CompactAssetRelation> bySrc;
    private final Multimap<TypeIdTag, CompactAssetRelation> byDst;
    private final SettingsNode settings;
    private final ObserverCollection<AssetRelationObserver> observers;
    /**
     * The highest id seen, whether it came from nextId, from loading, or from a save with an
     * explicit id; nextId hands out the value after it.
     */
    private int lastId;

    AssetRelationStore(@NotNull SettingsNode root) {
        this.byId = new HashMap<>();
        this.bySrc = HashMultimap.create();
        this.byDst = HashMultimap.create();
        this.observers = new SimpleObserverCollection<>(
                this::getAll,
                AssetRelationLoadedObserver.class,
                AssetRelationLoadedObserver::assetRelationLoaded);
        this.settings = root;
        // A missing SavedState leaves lastId at 0, so the first generated id is 1.
        SavedState savedState = settings.get(SavedState.class);
        if (savedState != null)
            this.lastId = savedState.getLastId();
        for (SettingsNode node : settings.children()) {
            AssetRelation relation = node.get(AssetRelation.class);
            // Only children whose node name equals the relation's id are loaded, which matches how
            // save names nodes. put also raises lastId to the largest loaded id, so a saved
            // counter that lags behind the stored relations still yields fresh ids.
            if (relation != null && node.name().equals(String.valueOf(relation.getId())))
                put(new CompactAssetRelation(relation));
        }
    }

    public @NotNull ObserverCollection<AssetRelationObserver> getObservers() {
        return observers;
    }

    public int save(@NotNull AssetRelation relation) {
        // A relation without an id gets the next one. A relation with an id replaces any stored
        // relation with that id, because put removes the old entry first.
        if (relation.getId() == null) {
            relation.setId(nextId());
        }
        int id;
        synchronized (settings) {
            // Building the compact form parses the ids here, so a relation that fails to convert
            // throws before anything is written to settings.
            id = put(new CompactAssetRelation(relation));
            // The counter is persisted on every save so that a restart resumes after the highest
            // id, including explicit ids that raised lastId in put.
            settings.set(new SavedState(lastId));
            settings.cd(String.valueOf(id)).set(relation);
        }
        // Observers run after both locks are released and receive the caller's relation object.
        observers.forEach(observer -> observer.assetRelationSaved(relation));
        return id;
    }

    public void delete(int id) {
        CompactAssetRelation removed;
        synchronized (settings) {
            removed = remove(id);
            // The settings node is deleted even when the id was not in memory. Observers hear
            // about the delete only if a relation was actually removed.
            settings.cd(String.valueOf(id)).delete();
        }
        if (removed != null) {
            AssetRelation relation = removed.toAssetRelation();
            observers.forEach(observer -> observer.assetRelationDeleted(relation));
        }
    }

    public void deleteAll(@NotNull String type, int id) {
        // Ids are collected into a separate set first, because each delete changes the multimaps
        // that the lookup reads. Each delete then persists and notifies on its own.
        getAllDeleteIds(type, id).forEach(this::delete);
    }

    private synchronized Set<Integer> getAllDeleteIds(@NotNull String type, int id) {
        // The null tag selects the any-tag bucket, so every relation naming this asset as source
        // or destination is found. The set removes duplicates: a relation from asset 5 to itself
        // appears in both indices but is deleted once.
        TypeIdTag typeIdTag = new TypeIdTag(type, id, null);
        return Stream.concat(bySrc.get(typeIdTag).stream(), byDst.get(typeIdTag).stream())
                .map(CompactAssetRelation::getId)
                .collect(Collectors.toSet());
    }

    public synchronized @Nullable AssetRelation getById(int id) {
        return Optional.ofNullable(byId.get(id))
                .map(CompactAssetRelation::toAssetRelation)
                .orElse(null);
    }

    private synchronized @NotNull Iterable<AssetRelation> getAll() {
        // The values are copied under the lock, so the returned iterable does not see later
        // changes; conversion to AssetRelation happens lazily on each iteration.
        Collection<CompactAssetRelation> relations = new ArrayList<>(byId.values());
        return () -> relations.stream().map(CompactAssetRelation::toAssetRelation).iterator();
    }

    public synchronized @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, int id, @Nullable String tag, @Nullable String dstType) {
        // A null tag looks up the any-tag bucket, and a null dstType keeps every destination type.
        // For example, a relation from source a/5 tagged x is found with tag x or tag null, but
        // not with tag y.
        return bySrc.get(new TypeIdTag(type, id, tag)).stream()
                .filter(relation -> relation.matchesDstType(dstType))
                .map(CompactAssetRelation::toAssetRelation)
                .collect(Collectors.toList());
    }

    /**
     * Keeps relations valid at the timestamp, with begin inclusive and end exclusive, as in
     * contains.
     */
    public synchronized @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, int id, @Nullable String tag, @Nullable String dstType, long timestamp) {
        return bySrc.get(new TypeIdTag(type, id, tag)).stream()
                .filter(relation -> relation.matchesDstType(dstType))
                .filter(relation -> relation.contains(timestamp))
                .map(CompactAssetRelation::toAssetRelation)
                .collect(Collectors.toList());
    }

    /**
     * Keeps only relations whose interval covers the whole query range, not those that merely
     * overlap it.
     */
    public synchronized @NotNull Collection<AssetRelation> getBySrc(@NotNull String type, int id, @Nullable String tag, @Nullable String dstType, long begin, long end) {
        return bySrc.get(new TypeIdTag(type, id, tag)).stream()
                .filter(relation -> relation.matchesDstType(dstType))
                .filter(relation -> relation.contains(begin, end))
                .map(CompactAssetRelation::toAssetRelation)
                .collect(Collectors.toList());
    }

    /**
     * Mirrors getBySrc on the destination index, filtering by source type instead.
     */
    public synchronized @NotNull Collection<AssetRelation> getByDst(@NotNull String type, int id, @Nullable String tag, @Nullable String srcType) {
        return byDst.get(new TypeIdTag(type, id, tag)).stream()
                .filter(relation -> relation.matchesSrcType(srcType))
                .map(CompactAssetRelation::toAssetRelation)
                .collect(Collectors.toList());
    }

    public synchronized @NotNull Collection<AssetRelation> getByDst(@NotNull String type, int id, @Nullable String tag, @Nullable String srcType, long timestamp) {
        return byDst.get(new TypeIdTag(type, id, tag)).stream()
                .filter(relation -> relation.matchesSrcType(srcType))
                .filter(relation -> relation.contains(timestamp))
                .map(CompactAssetRelation::toAssetRelation)
                .collect(Collectors.toList());
    }

    public synchronized @NotNull Collection<AssetRelation> getByDst(@NotNull String type, int id, @Nullable String tag, @Nullable String srcType, long begin, long end) {
        return byDst.get(new TypeIdTag(type, id, tag)).stream()
                .filter(relation -> relation.matchesSrcType(srcType))
                .filter(relation -> relation.contains(begin, end))
                .map(CompactAssetRelation::toAssetRelation)
                .collect(Collectors.toList());
    }

    /**
     * Returns the stored relations with the same source, tag and destination as the sibling,
     * whatever their id or time range, including the sibling itself if it is stored. The sibling
     * needs an id and numeric ids, since it is converted to the compact form.
     */
    public synchronized @NotNull Collection<AssetRelation> getBySibling(@NotNull AssetRelation sibling) {
        CompactAssetRelation compactSibling = new CompactAssetRelation(sibling);
        return bySrc.get(TypeIdTag.fromSrc(compactSibling)).stream()
                .filter(compactSibling::equalsDst)
                .map(CompactAssetRelation::toAssetRelation)
                .collect(Collectors.toList());
    }

    private synchronized @Nullable CompactAssetRelation remove(int id) {
        // All four index keys are cleared so the indices stay consistent with byId; the multimap
        // removals match on full equality, which the instance taken from byId satisfies.
        CompactAssetRelation relation = byId.remove(id);
        if (relation != null) {
            bySrc.remove(TypeIdTag.fromSrc(relation), relation);
            bySrc.remove(TypeIdTag.fromSrcAny(relation), relation);
            byDst.remove(TypeIdTag.fromDst(relation), relation);
            byDst.remove(TypeIdTag.fromDstAny(relation), relation);
        }
        return relation;
    }

    private synchronized int put(@NotNull CompactAssetRelation relation) {
        int id = relation.getId();
        // Clearing the old entry first keeps a changed source, destination or tag from leaving
        // stale entries under the previous keys.
        remove(id);
        byId.put(id, relation);
        // Each relation goes under its exact tag and under the null any-tag key in both
        // directions. This is what lets tagless queries and getAllDeleteIds find it.
        bySrc.put(TypeIdTag.fromSrc(relation), relation);
        bySrc.put(TypeIdTag.fromSrcAny(relation), relation);
        byDst.put(TypeIdTag.fromDst(relation), relation);
        byDst.put(TypeIdTag.fromDstAny(relation), relation);
        if (lastId < id) lastId = id;
        return id;
    }

    private synchronized int nextId() {
        // Throws IllegalStateException once lastId reaches Integer.MAX_VALUE, instead of wrapping
        // to a negative id.
        Preconditions.checkState(lastId < Integer.MAX_VALUE, "Asset relation id overflow");
        return ++lastId;
    }

    /**
     * An immutable, memory-lean copy of an AssetRelation. A missing begin or end becomes
     * Long.MIN_VALUE or Long.MAX_VALUE, so range checks need no null handling.
     */
    private static final class CompactAssetRelation {
        private final int id;
        private final String srcType;
        private final int srcId;
        private final String dstType;
        private final int dstId;
        private final String tag;
        private final long begin;
        private final long end;

        /**
         * Requires a non-null id, source type, destination type and tag, and numeric source and
         * destination ids, or it throws. Strings are interned so that relations sharing a type or
         * tag share one instance.
         */
        CompactAssetRelation(@NotNull AssetRelation relation) throws NullPointerException, NumberFormatException {
            this.id = relation.getId();
            this.srcType = relation.getSrcType().intern();
            this.srcId = Integer.parseInt(relation.getSrcId());
            this.dstType = relation.getDstType().intern();
            this.dstId = Integer.parseInt(relation.getDstId());
            this.tag = relation.getTag().intern();
            this.begin = nullToDefault(relation.getBegin(), Long.MIN_VALUE);
            this.end = nullToDefault(relation.getEnd(), Long.MAX_VALUE);
        }

        private static long nullToDefault(Long value, long defaultValue) {
            return value != null ? value : defaultValue;
        }

        AssetRelation toAssetRelation() {
            AssetRelation relation = new AssetRelation();
            relation.setId(id);
            relation.setSrcType(srcType);
            relation.setSrcId(String.valueOf(srcId));
            relation.setDstType(dstType);
            relation.setDstId(String.valueOf(dstId));
            relation.setTag(tag);
            // The sentinels turn back into null, so an explicit begin of Long.MIN_VALUE or end of
            // Long.MAX_VALUE reads back as unset.
            relation.setBegin(defaultToNull(begin, Long.MIN_VALUE));
            relation.setEnd(defaultToNull(end, Long.MAX_VALUE));
            return relation;
        }

        private static Long defaultToNull(long value, long defaultValue) {
            return value != defaultValue ? value : null;
        }

        public int getId() {
            return id;
        }

        public boolean contains(long timestamp) {
            // The interval is half-open: with begin 100 and end 200, timestamps 100 and 199 match
            // but 200 does not.
            return begin <= timestamp && timestamp < end;
        }

        public boolean contains(long startTimestamp, long endTimestamp) {
            // The relation must span the whole range: with begin 100 and end 200, the range 100 to
            // 199 matches, while 100 to 200 and 50 to 150 do not.
            return begin <= startTimestamp && endTimestamp < end;
        }

        public boolean matchesSrcType(@Nullable String type) {
            return type == null || type.equals(srcType);
        }

        public boolean matchesDstType(@Nullable String type) {
            return type == null || type.equals(dstType);
        }

        public boolean equalsDst(CompactAssetRelation that) {
            // Ignores id, tag and time range; getBySibling uses it to pick relations that point at
            // the same destination.
            return this.dstId == that.dstId && this.dstType.equals(that.dstType);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CompactAssetRelation)) return false;
            CompactAssetRelation that = (CompactAssetRelation) o;
            // Every field takes part, so the multimap removals in remove drop only an entry
            // identical to the stored one.
            return id == that.id &&
                    srcId == that.srcId &&
                    dstId == that.dstId &&
                    begin == that.begin &&
                    end == that.end &&
                    srcType.equals(that.srcType) &&
                    dstType.equals(that.dstType) &&
                    tag.equals(that.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, srcType, srcId, dstType, dstId, tag, begin, end);
        }

        @Override
        public String toString() {
            return "CompactAssetRelation{" +
                    "id=" + id +
                    ", srcType='" + srcType + '\'' +
                    ", srcId=" + srcId +
                    ", dstType='" + dstType + '\'' +
                    ", dstId=" + dstId +
                    ", tag='" + tag + '\'' +
                    ", begin=" + begin +
                    ", end=" + end +
                    '}';
        }
    }

    /**
     * The index key; a null tag is a key of its own, the any-tag bucket, and is not a wildcard in
     * equals.
     */
    private static final class TypeIdTag {
        private final String type;
        private final int id;
        private final String tag;

        private TypeIdTag(@NotNull String type, int id, @Nullable String tag) {
            this.type = type;
            this.id = id;
            this.tag = tag;
        }

        static TypeIdTag fromSrc(@NotNull CompactAssetRelation relation) {
            return new TypeIdTag(relation.srcType, relation.srcId, relation.tag);
        }

        static TypeIdTag fromDst(@NotNull CompactAssetRelation relation) {
            return new TypeIdTag(relation.dstType, relation.dstId, relation.tag);
        }

        static TypeIdTag fromSrcAny(@NotNull CompactAssetRelation relation) {
            return new TypeIdTag(relation.srcType, relation.srcId, null);
        }

        static TypeIdTag fromDstAny(@NotNull CompactAssetRelation relation) {
            return new TypeIdTag(relation.dstType, relation.dstId, null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TypeIdTag)) return false;
            TypeIdTag that = (TypeIdTag) o;
            // Objects.equals lets a null tag match only another null tag.
            return id == that.id &&
                    type.equals(that.type) &&
                    Objects.equals(tag, that.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, id, tag);
        }

        @Override
        public String toString() {
            return "TypeIdTag{" +
                    "type='" + type + '\'' +
                    ", id=" + id +
                    ", tag='" + tag + '\'' +
                    '}';
        }
    }

    private static class SavedState {
        private final Integer lastId;

        private SavedState(Integer lastId) {
            this.lastId = lastId;
        }

        int getLastId() {
            // A state saved without a counter reads as 0.
            return lastId != null ? lastId : 0;
        }
    }
}
