/*
 * Mutable holder for a geology interval's identifier and its top and bottom measured depths. Each
 * depth has its own unit and datum. Nothing ties the values together: no check makes top shallower
 * than bottom, and a depth can be set without its unit.
 */
package net.elsaza.liverig.talvitro.objects;

public class GeologyInterval {
    private String uid;
    /**
     * Boxed Double so an unset depth stays null rather than 0.0.
     */
    private Double mdTop;
    /**
     * Unit and datum are kept per end, so top and bottom may use different ones.
     */
    private String mdTopUom;
    private String mdTopDatum;
    private Double mdBottom;
    private String mdBottomUom;
    private String mdBottomDatum;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * May return null; unboxing it into a double would throw a NullPointerException.
     */
    public Double getMdTop() {
        return mdTop;
    }

    public void setMdTop(Double mdTop) {
        this.mdTop = mdTop;
    }

    public String getMdTopUom() {
        return mdTopUom;
    }

    public void setMdTopUom(String mdTopUom) {
        this.mdTopUom = mdTopUom;
    }

    public String getMdTopDatum() {
        return mdTopDatum;
    }

    public void setMdTopDatum(String mdTopDatum) {
        this.mdTopDatum = mdTopDatum;
    }

    public Double getMdBottom() {
        return mdBottom;
    }

    public void setMdBottom(Double mdBottom) {
        this.mdBottom = mdBottom;
    }

    public String getMdBottomUom() {
        return mdBottomUom;
    }

    public void setMdBottomUom(String mdBottomUom) {
        this.mdBottomUom = mdBottomUom;
    }

    public String getMdBottomDatum() {
        return mdBottomDatum;
    }

    public void setMdBottomDatum(String mdBottomDatum) {
        this.mdBottomDatum = mdBottomDatum;
    }
}
