/*
 * Carries a well's descriptive attributes as a mutable bean: free-text fields, a rich-text goal,
 * unit labels for the two depths, an open-ended extra map and the name inherited from
 * BaseDescription. WellAttributesUpdater reads and writes this object inside a well's "attributes"
 * part. It copies the name to and from the well asset, and it writes the name back into the part
 * only when type is non-null.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

import java.util.Map;

import net.elsaza.liverig.plugin.data.RichTextData;

public class Description extends BaseDescription {

    /**
     * WellAttributesUpdater checks this for null before writing a renamed Description back into
     * the part, so an unset type blocks that write.
     */
    private String type;
    /**
     * Both depths are plain strings; Units holds the label for this value and for final_depth
     * under the same field names.
     */
    private String water_depth;
    private String final_depth;
    private String production_unit;
    private RichTextData goal;
    private Units units;
    /**
     * The setter stores the map reference as given and the getter returns that same reference,
     * with no copy made in this class.
     */
    private Map<String, Object> extra;

    /**
     * Unit labels for the outer depth strings, matched by field name, printed quoted by toString
     * so that an unset label shows as null.
     */
    public static class Units {
        private String water_depth;
        private String final_depth;

        public String getWater_depth() {
            return water_depth;
        }

        public void setWater_depth(String water_depth) {
            this.water_depth = water_depth;
        }

        public String getFinal_depth() {
            return final_depth;
        }

        public void setFinal_depth(String final_depth) {
            this.final_depth = final_depth;
        }

        @Override
        public String toString() {
            return "Units{" +
                    "water_depth='" + water_depth + '\'' +
                    ", final_depth='" + final_depth + '\'' +
                    '}';
        }
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWater_depth() {
        return water_depth;
    }

    public void setWater_depth(String water_depth) {
        this.water_depth = water_depth;
    }

    public String getFinal_depth() {
        return final_depth;
    }

    public void setFinal_depth(String final_depth) {
        this.final_depth = final_depth;
    }

    public String getProduction_unit() {
        return production_unit;
    }

    public void setProduction_unit(String production_unit) {
        this.production_unit = production_unit;
    }

    public RichTextData getGoal() {
        return goal;
    }

    public void setGoal(RichTextData goal) {
        this.goal = goal;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }
}
