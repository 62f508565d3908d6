/*
 * Immutable value describing one channel reading: mnemonic, value as text, unit of measure and two
 * timestamps. equals and hashCode cover all five fields through Guava's null-tolerant helpers. Two
 * instances with the same values, nulls included, are therefore equal and hash alike.
 */
package net.elsaza.liverig.plugin.normalizer;

import com.google.common.base.Objects;

public class ChannelActivity {
    protected final String mnemonic;
    protected final String value;
    protected final String uom;
    /**
     * Boxed, so null can stand for an absent timestamp, and equals treats two nulls as equal.
     */
    protected final Double timestamp;
    protected final Double adjusted_index_timestamp;

    public ChannelActivity(String mnemonic, String value, String uom, Double timestamp, Double adjusted_index_timestamp) {
        this.mnemonic = mnemonic;
        this.value = value;
        this.uom = uom;
        this.timestamp = timestamp;
        this.adjusted_index_timestamp = adjusted_index_timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class comparison, so subclass instances are compared by
        // these five fields too.
        if (!(o instanceof ChannelActivity)) return false;
        ChannelActivity that = (ChannelActivity) o;
        return Objects.equal(mnemonic, that.mnemonic) && Objects.equal(value, that.value) && Objects.equal(uom, that.uom) && Objects.equal(timestamp, that.timestamp) && Objects.equal(adjusted_index_timestamp, that.adjusted_index_timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mnemonic, value, uom, timestamp, adjusted_index_timestamp);
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getValue() {
        return value;
    }

    public String getUom() {
        return uom;
    }

    public Double getTimestamp() {
        return timestamp;
    }

    public Double getAdjustedIndexTimestamp() {
        return adjusted_index_timestamp;
    }
}
