/*
 * Display settings for one mnemonic, a unit and a decimal precision, serialised to JSON by
 * toString.
 */
package net.elsaza.liverig.plugin.widgets;

import net.elsaza.live.LiveJson;
import com.google.common.base.Strings;

public class DisplayUnitData {
    private static final Integer DEFAULT_PRECISION = 3;
    private String mnemonic;
    private String unit;
    private Integer precision;

    public DisplayUnitData(String mnemonic, String unit, Integer precision) {
        this.mnemonic = Strings.nullToEmpty(mnemonic);
        this.unit = Strings.nullToEmpty(unit);
        // Null, zero or negative precision falls back to 3.
        this.precision = precision == null || precision <= 0 ? DEFAULT_PRECISION : precision;
    }

    @Override
    public String toString() {
        return LiveJson.toJson(this);
    }

    public Integer getPrecision() {
        return precision;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * Setters store values as given, without the null-to-empty step the constructor applies.
     */
    public void setMnemonic(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    public String getUnit() {
        // An empty unit reads back as null, so the constructor's empty default means no unit.
        return Strings.isNullOrEmpty(unit) ? null : unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
