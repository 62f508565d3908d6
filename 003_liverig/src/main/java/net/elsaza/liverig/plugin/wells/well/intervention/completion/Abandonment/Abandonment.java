/*
 * Holds the settings for one abandonment as sixteen private fields, each reached only through its
 * own getter and setter. Nothing is computed or checked: a setter stores its argument as given and
 * the matching getter hands back that same value, so a field that was never set reads as null.
 */
package net.elsaza.liverig.plugin.wells.well.intervention.completion.Abandonment;

/**
 * There is no explicit constructor, so the implicit no-argument one leaves every field null until
 * a setter runs.
 */
public class Abandonment {

    /**
     * String fields take any text, including an empty string or null; no set of allowed values is
     * enforced here.
     */
    private String abandonment_type;
    private String casing_production;
    /**
     * The numeric fields are boxed Float rather than float, so they can hold null; unboxing one
     * that was never set, as in float d = getMeasured_depth_xo(), throws NullPointerException.
     */
    private Float measured_depth_xo;
    private Float measured_depth_2nd_xo;
    private Float liner_hanger_depth;
    private String hole_reamer_for_reentry;
    private String od_reamers;
    private String casing_conditioning;
    /**
     * No ordering is checked among the depth-named Float fields, so any combination of values is
     * stored exactly as given.
     */
    private Float well_bottom_md;
    private Float reservoir_temperature;
    private Float static_pressure;
    private Float oil_water_gradient;
    private Float oil_water_tvd;
    private String tag_tree_cap;
    private String corrosion_cover;
    private String wear_plug;

    public String getAbandonment_type() {
        return abandonment_type;
    }

    public void setAbandonment_type(String abandonment_type) {
        this.abandonment_type = abandonment_type;
    }

    public String getCasing_production() {
        return casing_production;
    }

    public void setCasing_production(String casing_production) {
        this.casing_production = casing_production;
    }

    /**
     * Compare Float values read from different instances with equals or floatValue, since == on
     * boxed Float objects compares references rather than numbers.
     */
    public Float getMeasured_depth_xo() {
        return measured_depth_xo;
    }

    /**
     * Setters accept null, which puts the field back into its unset state.
     */
    public void setMeasured_depth_xo(Float measured_depth_xo) {
        this.measured_depth_xo = measured_depth_xo;
    }

    public Float getMeasured_depth_2nd_xo() {
        return measured_depth_2nd_xo;
    }

    public void setMeasured_depth_2nd_xo(Float measured_depth_2nd_xo) {
        this.measured_depth_2nd_xo = measured_depth_2nd_xo;
    }

    public Float getLiner_hanger_depth() {
        return liner_hanger_depth;
    }

    public void setLiner_hanger_depth(Float liner_hanger_depth) {
        this.liner_hanger_depth = liner_hanger_depth;
    }

    public String getHole_reamer_for_reentry() {
        return hole_reamer_for_reentry;
    }

    public void setHole_reamer_for_reentry(String hole_reamer_for_reentry) {
        this.hole_reamer_for_reentry = hole_reamer_for_reentry;
    }

    public String getOd_reamers() {
        return od_reamers;
    }

    public void setOd_reamers(String od_reamers) {
        this.od_reamers = od_reamers;
    }

    public String getCasing_conditioning() {
        return casing_conditioning;
    }

    public void setCasing_conditioning(String casing_conditioning) {
        this.casing_conditioning = casing_conditioning;
    }

    public Float getWell_bottom_md() {
        return well_bottom_md;
    }

    public void setWell_bottom_md(Float well_bottom_md) {
        this.well_bottom_md = well_bottom_md;
    }

    public Float getReservoir_temperature() {
        return reservoir_temperature;
    }

    public void setReservoir_temperature(Float reservoir_temperature) {
        this.reservoir_temperature = reservoir_temperature;
    }

    public Float getStatic_pressure() {
        return static_pressure;
    }

    public void setStatic_pressure(Float static_pressure) {
        this.static_pressure = static_pressure;
    }

    public Float getOil_water_gradient() {
        return oil_water_gradient;
    }

    public void setOil_water_gradient(Float oil_water_gradient) {
        this.oil_water_gradient = oil_water_gradient;
    }

    public Float getOil_water_tvd() {
        return oil_water_tvd;
    }

    public void setOil_water_tvd(Float oil_water_tvd) {
        this.oil_water_tvd = oil_water_tvd;
    }

    public String getTag_tree_cap() {
        return tag_tree_cap;
    }

    public void setTag_tree_cap(String tag_tree_cap) {
        this.tag_tree_cap = tag_tree_cap;
    }

    public String getCorrosion_cover() {
        return corrosion_cover;
    }

    public void setCorrosion_cover(String corrosion_cover) {
        this.corrosion_cover = corrosion_cover;
    }

    public String getWear_plug() {
        return wear_plug;
    }

    public void setWear_plug(String wear_plug) {
        this.wear_plug = wear_plug;
    }
}
