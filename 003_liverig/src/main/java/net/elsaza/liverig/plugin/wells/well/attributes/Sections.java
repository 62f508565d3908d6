/*
 * Describes a well's sections as a list of Section entries. Each entry has bit and casing
 * diameters, final and casing-shoe measured depths, fluid type and weight, top of cement and an
 * id. One Units object names the unit of each measured field across all sections, and a nullable
 * force flag travels alongside the list. Diameters are strings, while depths, weight and cement
 * top are nullable Doubles.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

import java.util.List;

public class Sections {
    /**
     * Stored and returned by reference; a null list means that no sections were set.
     */
    private List<Section> sections;
    private Units units;
    /**
     * Boxed so that an absent value stays distinct from false when stored; isForced folds the
     * absent case into false.
     */
    private Boolean force;

    /**
     * Null counts as not forced: an unset force gives false, Boolean.TRUE gives true and
     * Boolean.FALSE gives false.
     */
    public boolean isForced() {
        return force != null ? force : false;
    }

    /**
     * The getter is named isForced while this setter is setForce, so bean-based tools see a read
     * property named forced and a write property named force.
     */
    public void setForce(Boolean force) {
        this.force = force;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    /**
     * Labels follow Section's field names and cover its six measured fields; fluid_type and id
     * have no unit entry.
     */
    public static class Units {
        private String bit_diameter;
        private String casing_diameter;
        private String final_md;
        private String fluid_weight;
        private String md_casing_shoe;
        private String top_of_cement;

        public String getBit_diameter() {
            return bit_diameter;
        }

        public void setBit_diameter(String bit_diameter) {
            this.bit_diameter = bit_diameter;
        }

        public String getCasing_diameter() {
            return casing_diameter;
        }

        public void setCasing_diameter(String casing_diameter) {
            this.casing_diameter = casing_diameter;
        }

        public String getFinal_md() {
            return final_md;
        }

        public void setFinal_md(String final_md) {
            this.final_md = final_md;
        }

        public String getFluid_weight() {
            return fluid_weight;
        }

        public void setFluid_weight(String fluid_weight) {
            this.fluid_weight = fluid_weight;
        }

        public String getMd_casing_shoe() {
            return md_casing_shoe;
        }

        public void setMd_casing_shoe(String md_casing_shoe) {
            this.md_casing_shoe = md_casing_shoe;
        }

        public String getTop_of_cement() {
            return top_of_cement;
        }

        public void setTop_of_cement(String top_of_cement) {
            this.top_of_cement = top_of_cement;
        }
    }

    /**
     * One section; id is a free string, and nothing here checks that ids are unique or that the
     * depths are in order.
     */
    public static class Section {

        /**
         * Diameters are strings, unlike the Double depths and weight, so no numeric parsing
         * happens in this class.
         */
        private String bit_diameter;
        private String casing_diameter;
        private Double final_md;
        private String fluid_type;
        private Double fluid_weight;
        private String id;
        private Double md_casing_shoe;
        private Double top_of_cement;

        public String getBit_diameter() {
            return bit_diameter;
        }

        public void setBit_diameter(String bit_diameter) {
            this.bit_diameter = bit_diameter;
        }

        public String getCasing_diameter() {
            return casing_diameter;
        }

        public void setCasing_diameter(String casing_diameter) {
            this.casing_diameter = casing_diameter;
        }

        public Double getFinal_md() {
            return final_md;
        }

        public void setFinal_md(Double final_md) {
            this.final_md = final_md;
        }

        public String getFluid_type() {
            return fluid_type;
        }

        public void setFluid_type(String fluid_type) {
            this.fluid_type = fluid_type;
        }

        public Double getFluid_weight() {
            return fluid_weight;
        }

        public void setFluid_weight(Double fluid_weight) {
            this.fluid_weight = fluid_weight;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Double getMd_casing_shoe() {
            return md_casing_shoe;
        }

        public void setMd_casing_shoe(Double md_casing_shoe) {
            this.md_casing_shoe = md_casing_shoe;
        }

        public Double getTop_of_cement() {
            return top_of_cement;
        }

        public void setTop_of_cement(Double top_of_cement) {
            this.top_of_cement = top_of_cement;
        }

        /**
         * Every field is printed inside quotes, including the Double ones, and a null field prints
         * as the text null.
         */
        @Override
        public String toString() {
            return "Sections{" +
                    "bit_diameter='" + bit_diameter + '\'' +
                    ", casing_diameter='" + casing_diameter + '\'' +
                    ", final_md='" + final_md + '\'' +
                    ", fluid_type='" + fluid_type + '\'' +
                    ", fluid_weight='" + fluid_weight + '\'' +
                    ", id='" + id + '\'' +
                    ", md_casing_shoe='" + md_casing_shoe + '\'' +
                    ", top_of_cement='" + top_of_cement + '\'' +
                    '}';
        }
    }
}
