package net.elsaza.liverig.talvitro.objects;

/**
 * A true vertical depth: value, unit of measure and datum, each kept as read and possibly null.
 */
public class WellVerticalDepth {
    private String uom;
    private String datum;
    private Double value;

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
