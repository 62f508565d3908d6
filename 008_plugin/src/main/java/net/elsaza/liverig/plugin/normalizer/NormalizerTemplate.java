/*
 * Holds a named normalizer template with authorship ids and names, creation and modification
 * times, and a list of curve mappings. Each nested Curve pairs a source mnemonic, with an optional
 * depth mnemonic, priority and filter, with a target mnemonic, its description and an optional
 * unit. A template starts from a name with both timestamps set to the current time in
 * milliseconds. It is filled through setters and can be duplicated with the copy constructor.
 * Equality and hashing cover the id, name, author ids, timestamps and curves.
 */
package net.elsaza.liverig.plugin.normalizer;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerTemplate {

    @Nullable
    private String id;
    @NotNull
    private String name;
    @Nullable
    private Integer author;
    @Nullable
    private String authorName;
    @NotNull
    private Long dateCreated;
    @Nullable
    private Integer lastModificationAuthor;
    @Nullable
    private String lastModificationAuthorName;
    @NotNull
    private Long dateModified;

    @VisibleForTesting
    NormalizerTemplate(String name) {
        this.name = name;

        // Creation and modification times come from two separate clock reads, so they can differ
        // by a millisecond.
        this.dateCreated = System.currentTimeMillis();
        this.dateModified = System.currentTimeMillis();
    }

    /**
     * Starts as an immutable empty list, so a new template never reports null curves; getCurves
     * returns the stored list itself.
     */
    private List<Curve> curves = Collections.emptyList();

    @Nullable
    public String getId() {
        return id;
    }

    /**
     * The id starts null and stays null until this setter is called.
     */
    public void setId(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public List<Curve> getCurves() {
        return curves;
    }

    @Nullable
    public Integer getAuthor() {
        return author;
    }

    @NotNull
    public Long getDateCreated() {
        return dateCreated;
    }

    @Nullable
    public Integer getLastModificationAuthor() {
        return lastModificationAuthor;
    }

    @NotNull
    public Long getDateModified() {
        return dateModified;
    }

    public void setAuthor(@NotNull Integer author) {
        this.author = author;
    }

    public void setDateCreated(@NotNull Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setLastModificationAuthor(@NotNull Integer lastModificationAuthor) {
        this.lastModificationAuthor = lastModificationAuthor;
    }

    public void setDateModified(@NotNull Long dateModified) {
        this.dateModified = dateModified;
    }

    @Nullable
    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(@Nullable String authorName) {
        this.authorName = authorName;
    }

    @Nullable
    public String getLastModificationAuthorName() {
        return lastModificationAuthorName;
    }

    public void setLastModificationAuthorName(@Nullable String lastModificationAuthorName) {
        this.lastModificationAuthorName = lastModificationAuthorName;
    }

    NormalizerTemplate(@NotNull NormalizerTemplate normalizerTemplate) {
        this.id = normalizerTemplate.id;
        this.name = normalizerTemplate.name;
        this.author = normalizerTemplate.author;
        this.authorName = normalizerTemplate.authorName;
        this.dateCreated = normalizerTemplate.dateCreated;
        this.lastModificationAuthor = normalizerTemplate.lastModificationAuthor;
        this.lastModificationAuthorName = normalizerTemplate.lastModificationAuthorName;
        this.dateModified = normalizerTemplate.dateModified;
        // The copy and the source refer to the same curves list.
        this.curves = normalizerTemplate.curves;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalizerTemplate that = (NormalizerTemplate) o;
        // The display names authorName and lastModificationAuthorName are left out of equality and
        // the hash. Two templates that differ only in those names therefore compare equal.
        return Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(author, that.author)
                && Objects.equals(dateCreated, that.dateCreated)
                && Objects.equals(lastModificationAuthor, that.lastModificationAuthor)
                && Objects.equals(dateModified, that.dateModified)
                && Objects.equals(curves, that.curves);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, author, dateCreated, lastModificationAuthor, dateModified, curves);
    }

    /**
     * Maps a source mnemonic, optionally with a depth mnemonic, priority and filter, to a target
     * mnemonic with a description and optional unit.
     */
    public static class Curve {
        @NotNull
        private String targetMnemonic;
        @NotNull
        private String targetDescription;
        @Nullable
        private String targetUnit;
        @NotNull
        private String mnemonic;
        @Nullable
        private String depth_mnemonic;
        @Nullable
        private String priority;
        @Nullable
        private String filter;

        /**
         * Argument order differs from field order: the target description and unit come last,
         * after the filter.
         */
        public Curve(
                @NotNull String targetMnemonic,
                @NotNull String mnemonic,
                @Nullable String depth_mnemonic,
                @Nullable String priority,
                @Nullable String filter,
                @NotNull String targetDescription,
                @Nullable String targetUnit
        ) {
            this.targetMnemonic = targetMnemonic;
            this.mnemonic = mnemonic;
            this.depth_mnemonic = depth_mnemonic;
            this.priority = priority;
            this.filter = filter;
            this.targetDescription = targetDescription;
            this.targetUnit = targetUnit;
        }

        @Nullable
        public String getTargetUnit() {
            return targetUnit;
        }

        @NotNull
        public String getTargetDescription() {
            return targetDescription;
        }

        @NotNull
        public String getTargetMnemonic() {
            return targetMnemonic;
        }

        @NotNull
        public String getMnemonic() {
            return mnemonic;
        }

        @Nullable
        public String getDepth_mnemonic() {
            return depth_mnemonic;
        }

        @Nullable
        public String getPriority() {
            return priority;
        }

        @Nullable
        public String getFilter() {
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Curve curve = (Curve) o;
            // targetDescription and targetUnit take no part in equality or the hash. Two curves
            // with the same mnemonics, priority and filter are equal even if their descriptions or
            // units differ.
            return Objects.equals(targetMnemonic, curve.targetMnemonic) && Objects.equals(mnemonic, curve.mnemonic) && Objects.equals(depth_mnemonic, curve.depth_mnemonic) && Objects.equals(priority, curve.priority) && Objects.equals(filter, curve.filter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetMnemonic, mnemonic, depth_mnemonic, priority, filter);
        }
    }
}
