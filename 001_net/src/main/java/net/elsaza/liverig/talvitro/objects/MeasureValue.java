package net.elsaza.liverig.talvitro.objects;

/**
 * A measured quantity: value, unit of measure and, for depths, the datum it is measured from.
 * Every field may stay null.
 */
public class MeasureValue {
    private String uom;
    private String datum;
    private Double value;

    public MeasureValue() {
    }

    public MeasureValue(String uom, String datum, Double value) {
        this.uom = uom;
        this.datum = datum;
        this.value = value;
    }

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
