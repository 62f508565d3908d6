/*
 * Describes one curve of a dataset or import goal header: mnemonic, description, unit, color and
 * numeric precision, set once by the constructor and read through getters.
 */
package net.elsaza.liverig.plugin.wells.dataset;

public class CurveInfo {
    private String mnemonic;
    private String description;
    private String unit;
    private String color;
    private int precision;

    /**
     * Parameter order differs from the order fields are assigned; callers must pass color before
     * precision.
     */
    public CurveInfo(String mnemonic, String description, String unit, String color, int precision) {
        this.mnemonic = mnemonic;
        this.description = description;
        this.unit = unit;
        this.precision = precision;
        this.color = color;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getDescription() {
        return description;
    }

    public String getUnit() {
        return unit;
    }

    public String getColor() {
        return color;
    }

    public int getPrecision() {
        return precision;
    }
}
