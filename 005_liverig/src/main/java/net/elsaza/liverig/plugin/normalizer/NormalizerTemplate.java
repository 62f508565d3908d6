/*
 * Holds a named normalizer template together with its authorship and date metadata and a list of
 * curve mappings. Each Curve maps a source mnemonic, with an optional depth mnemonic, priority and
 * filter, to a target mnemonic, description and unit. Equality and hashing cover ids, names,
 * author numbers, dates and curves, but leave out the author name strings. Curve equality likewise
 * leaves out the target description and unit.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.elsaza.liverig.plugin.guava.annotations.VisibleForTesting;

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

    /**
     * Sets the created and modified dates from two separate clock reads, so the two dates can
     * differ by a millisecond.
     */
    @VisibleForTesting
    NormalizerTemplate(String name) {
        this.name = name;
        this.dateCreated = System.currentTimeMillis();
        this.dateModified = System.currentTimeMillis();
    }

    /**
     * Starts as the shared immutable empty list, and no setter exists in this class.
     */
    private List<Curve> curves = Collections.emptyList();

    @Nullable
    public String getId() {
        return id;
    }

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

    /**
     * Copies field by field, but the new template shares the same curves list instance with the
     * source.
     */
    NormalizerTemplate(@NotNull NormalizerTemplate normalizerTemplate) {
        this.id = normalizerTemplate.id;
        this.name = normalizerTemplate.name;
        this.author = normalizerTemplate.author;
        this.authorName = normalizerTemplate.authorName;
        this.dateCreated = normalizerTemplate.dateCreated;
        this.lastModificationAuthor = normalizerTemplate.lastModificationAuthor;
        this.lastModificationAuthorName = normalizerTemplate.lastModificationAuthorName;
        this.dateModified = normalizerTemplate.dateModified;
        this.curves = normalizerTemplate.curves;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NormalizerTemplate that = (NormalizerTemplate) o;
        // authorName and lastModificationAuthorName are not compared, so two templates differing
        // only in these display names are equal.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(author, that.author) &&
                Objects.equals(dateCreated, that.dateCreated) &&
                Objects.equals(lastModificationAuthor, that.lastModificationAuthor) &&
                Objects.equals(dateModified, that.dateModified) &&
                Objects.equals(curves, that.curves);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, which keeps equal templates hashing alike.
        return Objects.hash(id, name, author, dateCreated, lastModificationAuthor, dateModified, curves);
    }

    /**
     * A single mapping from a source mnemonic to a target curve.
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


        public Curve(@NotNull String targetMnemonic,
                     @NotNull String mnemonic,
                     @Nullable String depth_mnemonic,
                     @Nullable String priority,
                     @Nullable String filter,
                     @NotNull String targetDescription,
                     @Nullable String targetUnit) {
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
            // targetDescription and targetUnit are not part of equality, so curves differing only
            // in these fields are equal.
            return Objects.equals(targetMnemonic, curve.targetMnemonic) &&
                    Objects.equals(mnemonic, curve.mnemonic) &&
                    Objects.equals(depth_mnemonic, curve.depth_mnemonic) &&
                    Objects.equals(priority, curve.priority) &&
                    Objects.equals(filter, curve.filter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(targetMnemonic, mnemonic, depth_mnemonic, priority, filter);
        }
    }
}
