/*
 * Holds one channel's chart settings for an asset widget. The threshold and axis limits are stored
 * as raw strings and are read through wrappers that parse them on each call. A limit may be a
 * plain number or a JSON object with value and unit fields, and either form resolves to a Double
 * and, for the object form, a unit.
 */
package net.elsaza.liverig.plugin.widgets;

import net.elsaza.live.LiveJson;
import com.google.common.base.Strings;
import net.elsaza.pipes.types.Type;

public class AssetChannel {
    private String qualifier;
    private String name;
    private Boolean thresholdEnabled;
    /**
     * Kept as raw text so both "12.5" and a JSON object with value and unit can be stored. The
     * same holds for thresholdMax, axisMin and axisMax.
     */
    private String thresholdMin;
    private String thresholdMax;
    private String axisMin;
    private String axisMax;
    private String color;
    private Integer index;
    private String chartType;
    private Boolean lockChannel;

    public AssetChannel(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    /**
     * A null chartType counts as "line", so only an explicit "labels" makes this return true.
     */
    public boolean shouldThrottle() {
        String LABELS_CHART_TYPE = "labels";
        String type = chartType == null ? "line" : chartType;
        return type.equals(LABELS_CHART_TYPE);
    }

    public Boolean getLockChannel() {
        return lockChannel;
    }

    public void setLockChannel(Boolean lockChannel) {
        this.lockChannel = lockChannel;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getThresholdEnabled() {
        return thresholdEnabled;
    }

    public void setThresholdEnabled(Boolean thresholdEnabled) {
        this.thresholdEnabled = thresholdEnabled;
    }

    /**
     * Each call builds a new wrapper over the current raw string, so a later setter call is not
     * reflected in wrappers made before it.
     */
    public UnitValueWrapper getThresholdMin() {
        return new UnitValueWrapper(thresholdMin);
    }

    public void setThresholdMin(String thresholdMin) {
        this.thresholdMin = thresholdMin;
    }

    public UnitValueWrapper getThresholdMax() {
        return new UnitValueWrapper(thresholdMax);
    }

    public void setThresholdMax(String thresholdMax) {
        this.thresholdMax = thresholdMax;
    }

    public UnitValueWrapper getAxisMin() {
        return new UnitValueWrapper(axisMin);
    }

    public void setAxisMin(String axisMin) {
        this.axisMin = axisMin;
    }

    public UnitValueWrapper getAxisMax() {
        return new UnitValueWrapper(axisMax);
    }

    public void setAxisMax(String axisMax) {
        this.axisMax = axisMax;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * An inner, non-static class, so each instance is tied to the AssetChannel that created it.
     */
    public class UnitValueWrapper {
        private final String value;
        UnitValueWrapper(String value) {
            this.value = Type.STRING.cast(value);
        }

        /**
         * Tries a plain number first, so "12.5" gives 12.5. If that fails, it parses JSON:
         * {"value": "3", "unit": "m"} gives 3.0. It returns null for a null or empty string, for
         * an object with no value, for an unparsable value and for any parse exception.
         */
        public Double getValue() {
            if (Strings.isNullOrEmpty(this.value)) {
                return null;
            }

            try {
                return Double.parseDouble(this.value);
            } catch (NumberFormatException e) {
                try {
                    UnitValue unitValue = LiveJson.fromJson(this.value, UnitValue.class);
                    if (unitValue == null) {
                        return null;
                    }
                    String value = unitValue.getValue();

                    if (Strings.isNullOrEmpty(value)) {
                        return null;
                    }
                    return Double.parseDouble(value);
                } catch (Exception ex) {
                    return null;
                }
            }
        }

        /**
         * Reads the unit only from the JSON form, so {"value": "3", "unit": "m"} gives "m". It
         * returns null for a null or empty string, when parsing yields null or when parsing
         * throws.
         */
        public String getUnit() {
            if (Strings.isNullOrEmpty(value)) {
                return null;
            } else {
                try {
                    UnitValue unitValue = LiveJson.fromJson(value, UnitValue.class);
                    if (unitValue == null) {
                        return null;
                    }
                    return unitValue.getUnit();
                } catch (Exception e) {
                    return null;
                }
            }
        }
    }

    /**
     * The value is kept as a string, so getValue on the wrapper still has to parse it as a double
     * after the JSON is read.
     */
    class UnitValue {
        String value;
        String unit;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }
    }
}
