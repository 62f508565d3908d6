/*
 * Describes one well bore as a mutable bean of nullable fields: a free-text type, start_md and
 * final_md, inner and outer diameter, and linear weight. Its plain getters and setters store
 * values without any check. The nested Units class keeps a unit label for each of the five numeric
 * fields, matched by field name. DrillingSection stores one Units object per section, shared by
 * all of that section's well bores.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.drilling_sections;

import org.jetbrains.annotations.Nullable;

/**
 * No equals or hashCode is declared, so DrillingSection.equals matches well bores by reference,
 * not by content.
 */
public class WellBore {

    @Nullable
    private String type;

    /**
     * Nothing here ties start_md to final_md, and either one may be null on its own.
     */
    @Nullable
    private Double start_md;

    @Nullable
    private Double final_md;

    @Nullable
    private Double inner_diameter;

    @Nullable
    private Double outer_diameter;

    @Nullable
    private Double linear_weight;

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public Double getFinal_md() {
        return final_md;
    }

    public void setFinal_md(@Nullable Double final_md) {
        this.final_md = final_md;
    }

    @Nullable
    public Double getStart_md() {
        return start_md;
    }

    public void setStart_md(@Nullable Double start_md) {
        this.start_md = start_md;
    }

    @Nullable
    public Double getInner_diameter() {
        return inner_diameter;
    }

    public void setInner_diameter(@Nullable Double inner_diameter) {
        this.inner_diameter = inner_diameter;
    }

    @Nullable
    public Double getOuter_diameter() {
        return outer_diameter;
    }

    public void setOuter_diameter(@Nullable Double outer_diameter) {
        this.outer_diameter = outer_diameter;
    }

    @Nullable
    public Double getLinear_weight() {
        return linear_weight;
    }

    public void setLinear_weight(@Nullable Double linear_weight) {
        this.linear_weight = linear_weight;
    }


    /**
     * Holds labels only, and every label is null until set; type has no entry because it is text.
     */
    public static class Units {

        @Nullable
        private String start_md;

        @Nullable
        private String final_md;

        @Nullable
        private String inner_diameter;

        @Nullable
        private String outer_diameter;

        @Nullable
        private String linear_weight;

        @Nullable
        public String getStart_md() {
            return start_md;
        }

        public void setStart_md(@Nullable String start_md) {
            this.start_md = start_md;
        }

        @Nullable
        public String getFinal_md() {
            return final_md;
        }

        public void setFinal_md(@Nullable String final_md) {
            this.final_md = final_md;
        }

        @Nullable
        public String getInner_diameter() {
            return inner_diameter;
        }

        public void setInner_diameter(@Nullable String inner_diameter) {
            this.inner_diameter = inner_diameter;
        }

        @Nullable
        public String getOuter_diameter() {
            return outer_diameter;
        }

        public void setOuter_diameter(@Nullable String outer_diameter) {
            this.outer_diameter = outer_diameter;
        }

        @Nullable
        public String getLinear_weight() {
            return linear_weight;
        }

        public void setLinear_weight(@Nullable String linear_weight) {
            this.linear_weight = linear_weight;
        }
    }
}
