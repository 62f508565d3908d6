/*
 * Describes where a normalizer takes one target curve from, as an immutable value: the currently
 * chosen source fields plus the list of options it can switch between. The nested
 * CurveSourceOption has the same six fields but no options list. The option-taking public
 * constructor copies a chosen option into the outer fields, so switching source means building a
 * new CurveSource. Both equals and hashCode use options() rather than the field, which makes a
 * null list and an empty list count as equal.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a normalizer takes one target curve from: the chosen source (event source, filter,
 * mnemonic, depth mnemonic, unit to assume when the data has none, priority) and the options it can
 * switch between. Read from the normalizer configuration by Gson under these field names.
 */
public class CurveSource {
    private final String source;
    private final String filter;
    private final String mnemonic;
    private final String depth_mnemonic;
    private final String default_unit;
    /**
     * Null when built by the six-argument public constructor, which takes no priority.
     */
    private final Integer priority;
    private final List<CurveSourceOption> options;

    public CurveSource(String source, String filter, String mnemonic, String depth_mnemonic, String default_unit,
                       List<CurveSourceOption> options) {
        // Delegates with a null priority; that is its only difference from the private
        // constructor.
        this(source, filter, mnemonic, depth_mnemonic, default_unit, null, options);
    }

    /**
     * The chosen option becomes the source, and the options are kept.
     */
    public CurveSource(@NotNull CurveSourceOption chosen, List<CurveSourceOption> options) {
        // Copies all six fields of chosen, including its priority, and chosen must not be null.
        // The options list is taken as given, so chosen need not be one of its elements.
        this(chosen.source, chosen.filter, chosen.mnemonic, chosen.depth_mnemonic, chosen.default_unit, chosen.priority, options);
    }

    /**
     * Every public constructor ends here, and no value is checked, so any field, options included,
     * may be null.
     */
    private CurveSource(String source, String filter, String mnemonic, String depth_mnemonic, String default_unit,
                        Integer priority, List<CurveSourceOption> options) {
        this.source = source;
        this.filter = filter;
        this.mnemonic = mnemonic;
        this.depth_mnemonic = depth_mnemonic;
        this.default_unit = default_unit;
        this.priority = priority;
        // The list is kept as given, not copied, so a caller that changes it later also changes
        // this source.
        this.options = options;
    }

    @Nullable
    public String source() {
        return source;
    }

    @Nullable
    public String filter() {
        return filter;
    }

    @Nullable
    public String mnemonic() {
        return mnemonic;
    }

    @Nullable
    public String depth_mnemonic() {
        return depth_mnemonic;
    }

    @Nullable
    public String default_unit() {
        return default_unit;
    }

    @Nullable
    public Integer priority() {
        return priority;
    }

    /**
     * A configuration without options gives an empty list.
     */
    @NotNull
    public List<CurveSourceOption> options() {
        return options != null ? options : Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an object of another class, a subclass
        // included, is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;
        CurveSource that = (CurveSource) o;
        // Compares options() rather than the field, so a null list and an empty list count as
        // equal.
        return Objects.equals(source, that.source)
                && Objects.equals(filter, that.filter)
                && Objects.equals(mnemonic, that.mnemonic)
                && Objects.equals(depth_mnemonic, that.depth_mnemonic)
                && Objects.equals(default_unit, that.default_unit)
                && Objects.equals(priority, that.priority)
                && Objects.equals(options(), that.options());
    }

    @Override
    public int hashCode() {
        // Hashes options() as well, so null and empty lists give the same hash, as equals
        // requires.
        return Objects.hash(source, filter, mnemonic, depth_mnemonic, default_unit, priority, options());
    }

    @Override
    public String toString() {
        // Prints the raw field, so a missing list shows as null here, unlike options().
        return "CurveSource{source='" + source + "', filter='" + filter + "', mnemonic='" + mnemonic
                + "', depth_mnemonic='" + depth_mnemonic + "', default_unit='" + default_unit
                + "', priority=" + priority + ", options=" + options + '}';
    }

    /**
     * One source a target curve can be taken from. Used as a map key.
     */
    public static class CurveSourceOption {
        /**
         * Same fields as the outer class minus the options list, so an option can never hold
         * further options.
         */
        private final String source;
        private final String filter;
        private final String mnemonic;
        private final String depth_mnemonic;
        private final String default_unit;
        /**
         * Null when built by the five-argument constructor.
         */
        private final Integer priority;

        public CurveSourceOption(String source, String filter, String mnemonic, String depth_mnemonic, String default_unit) {
            // With priority left null, this option differs from one with the same five values and
            // any non-null priority.
            this(source, filter, mnemonic, depth_mnemonic, default_unit, null);
        }

        public CurveSourceOption(String source, String filter, String mnemonic, String depth_mnemonic, String default_unit,
                                 Integer priority) {
            this.source = source;
            this.filter = filter;
            this.mnemonic = mnemonic;
            this.depth_mnemonic = depth_mnemonic;
            this.default_unit = default_unit;
            this.priority = priority;
        }

        @Nullable
        public String source() {
            return source;
        }

        @Nullable
        public String filter() {
            return filter;
        }

        @Nullable
        public String mnemonic() {
            return mnemonic;
        }

        @Nullable
        public String depth_mnemonic() {
            return depth_mnemonic;
        }

        @Nullable
        public String default_unit() {
            return default_unit;
        }

        @Nullable
        public Integer priority() {
            return priority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CurveSourceOption that = (CurveSourceOption) o;
            // Priority is compared too, so two options that differ only by priority are separate
            // map keys.
            return Objects.equals(source, that.source)
                    && Objects.equals(filter, that.filter)
                    && Objects.equals(mnemonic, that.mnemonic)
                    && Objects.equals(depth_mnemonic, that.depth_mnemonic)
                    && Objects.equals(default_unit, that.default_unit)
                    && Objects.equals(priority, that.priority);
        }

        @Override
        public int hashCode() {
            return Objects.hash(source, filter, mnemonic, depth_mnemonic, default_unit, priority);
        }

        @Override
        public String toString() {
            return "CurveSourceOption{source='" + source + "', filter='" + filter + "', mnemonic='" + mnemonic
                    + "', depth_mnemonic='" + depth_mnemonic + "', default_unit='" + default_unit
                    + "', priority=" + priority + '}';
        }
    }
}
