/*
 * The request and response body of the convert endpoint. The caller supplies the source unit,
 * target unit and source value. UnitsService.convert fills targetValue through the only setter and
 * returns the same object.
 */
package net.elsaza.liverig.plugin.units;

public class UnitValue {
    private String sourceUnit;
    private String targetUnit;
    /**
     * Boxed, so a JSON body may leave the value null.
     */
    private Double sourceValue;
    private Double targetValue;

    public UnitValue(String sourceUnit, String targetUnit, Double sourceValue, Double targetValue) {
        this.sourceUnit = sourceUnit;
        this.targetUnit = targetUnit;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    public String getSourceUnit() {
        return sourceUnit;
    }

    public String getTargetUnit() {
        return targetUnit;
    }

    public Double getSourceValue() {
        return sourceValue;
    }

    public Double getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(Double targetValue) {
        this.targetValue = targetValue;
    }
}
