/*
 * Models a well's lithology as three lists of depth-bounded intervals: geologic ages, formations
 * and rock types. Each entry type extends LithologyDepth, so every entry carries its top and base
 * both as elevation and as measured depth. One Units object on the outer class names the unit of
 * each of those four depth fields for all three lists at once, so values are numbers while their
 * units are strings. Every field is nullable and set only through the setters, and lists are
 * stored by reference.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

import java.util.List;

public class Lithology {
    /**
     * Lists are stored and returned by reference, so editing a returned list changes this object
     * directly.
     */
    private List<GeologyAgeData> ages;
    private List<FormationData> formations;
    private List<RockData> rocks;
    private Units units;

    public List<GeologyAgeData> getAges() {
        return ages;
    }

    public void setAges(List<GeologyAgeData> ages) {
        this.ages = ages;
    }

    public List<FormationData> getFormations() {
        return formations;
    }

    public void setFormations(List<FormationData> formations) {
        this.formations = formations;
    }

    public List<RockData> getRocks() {
        return rocks;
    }

    public void setRocks(List<RockData> rocks) {
        this.rocks = rocks;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    /**
     * Shared interval bounds; boxed Doubles let any of the four bounds be absent, so readers must
     * handle null for each one separately.
     */
    public static class LithologyDepth {
        private Double top_elevation;
        private Double base_elevation;
        private Double top_md;
        private Double base_md;

        public Double getTop_elevation() {
            return top_elevation;
        }

        public void setTop_elevation(Double top_elevation) {
            this.top_elevation = top_elevation;
        }

        public Double getBase_elevation() {
            return base_elevation;
        }

        public void setBase_elevation(Double base_elevation) {
            this.base_elevation = base_elevation;
        }

        public Double getTop_md() {
            return top_md;
        }

        public void setTop_md(Double top_md) {
            this.top_md = top_md;
        }

        public Double getBase_md() {
            return base_md;
        }

        public void setBase_md(Double base_md) {
            this.base_md = base_md;
        }
    }

    /**
     * An age interval identified only by its name on top of the inherited bounds.
     */
    public static class GeologyAgeData extends LithologyDepth {

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Adds a free-text classification beside the name; nothing here validates either value or ties
     * it to the bounds.
     */
    public static class FormationData extends LithologyDepth {
        private String name;
        private String classification;

        public String getClassification() {
            return classification;
        }

        public void setClassification(String classification) {
            this.classification = classification;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class RockData extends LithologyDepth {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Unit labels keyed by the same four names as LithologyDepth, so one label covers that field
     * in every age, formation and rock entry alike.
     */
    public static class Units {

        private String top_elevation;
        private String base_elevation;
        private String top_md;
        private String base_md;

        public String getTop_elevation() {
            return top_elevation;
        }

        public void setTop_elevation(String top_elevation) {
            this.top_elevation = top_elevation;
        }

        public String getBase_elevation() {
            return base_elevation;
        }

        public void setBase_elevation(String base_elevation) {
            this.base_elevation = base_elevation;
        }

        public String getTop_md() {
            return top_md;
        }

        public void setTop_md(String top_md) {
            this.top_md = top_md;
        }

        public String getBase_md() {
            return base_md;
        }

        public void setBase_md(String base_md) {
            this.base_md = base_md;
        }
    }
}
