/*
 * A channel reading parsed from a normalized event, adding nothing to the base class.
 */
package net.elsaza.liverig.plugin.normalizer;

public class NormalizedChannelActivity extends ChannelActivity {

    public NormalizedChannelActivity(String mnemonic, String value, String uom, Double timestamp, Double adjusted_index_timestamp) {
        super(mnemonic, value, uom, timestamp, adjusted_index_timestamp);
    }

}
