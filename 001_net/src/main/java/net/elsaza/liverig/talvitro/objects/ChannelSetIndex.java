/*
 * Holds the mnemonic, unit, index type and direction of one channel-set index, all as plain
 * strings fixed at construction.
 */
package net.elsaza.liverig.talvitro.objects;

public class ChannelSetIndex {

    private String mnemonic;
    private String uom;
    private String indexType;
    private String direction;

    /**
     * Arguments are positional strings of the same type, so swapping two of them compiles without
     * error; keep the order mnemonic, uom, indexType, direction.
     */
    public ChannelSetIndex(String mnemonic, String uom, String indexType, String direction) {
        this.mnemonic = mnemonic;
        this.uom = uom;
        this.indexType = indexType;
        this.direction = direction;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getUom() {
        return uom;
    }

    public String getIndexType() {
        return indexType;
    }

    public String getDirection() {
        return direction;
    }

}
