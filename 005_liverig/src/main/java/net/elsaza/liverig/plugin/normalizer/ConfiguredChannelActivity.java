/*
 * A configured channel reading that also carries its target and options position, both taken from
 * the key of the configured entry. Equality and hashing extend the base class's versions with
 * these two fields, using null-safe comparisons. Two readings therefore match only when the
 * inherited fields, the target and the position all agree.
 */
package net.elsaza.liverig.plugin.normalizer;

import com.google.common.base.Objects;

public class ConfiguredChannelActivity extends ChannelActivity {

    private final String target;
    /**
     * Kept as a Double from the raw key, though channelsStatus compares only its integer part.
     */
    private final Double optionsPosition;

    public ConfiguredChannelActivity(String mnemonic, String target, Double optionsPosition, String value, String uom, Double timestamp, Double adjusted_index_timestamp) {
        super(mnemonic, value, uom, timestamp, adjusted_index_timestamp);
        this.target = target;
        this.optionsPosition = optionsPosition;
    }

    public Double getOptionsPosition() {
        return optionsPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfiguredChannelActivity)) return false;
        if (!super.equals(o)) return false;

        ConfiguredChannelActivity that = (ConfiguredChannelActivity) o;
        return Objects.equal(target, that.target) &&
                Objects.equal(optionsPosition, that.optionsPosition);
    }

    public String getTarget() {
        return target;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), target, optionsPosition);
    }

    @Override
    public String toString() {
        return "ConfiguredChannelActivity{" +
                "target='" + target + '\'' +
                ", optionsPosition=" + optionsPosition +
                ", mnemonic='" + mnemonic + '\'' +
                ", value='" + value + '\'' +
                ", uom='" + uom + '\'' +
                ", timestamp=" + timestamp +
                ", adjusted_index_timestamp=" + adjusted_index_timestamp +
                '}';
    }
}
