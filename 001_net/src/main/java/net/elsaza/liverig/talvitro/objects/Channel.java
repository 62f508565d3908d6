/*
 * Immutable channel object that pairs a unit of measure and a mnemonic with the uuid held by
 * BasicObject.
 */
package net.elsaza.liverig.talvitro.objects;

public class Channel extends BasicObject {

    /**
     * Both fields are set only by the constructor and may be null.
     */
    private final String uom;
    private final String mnemonic;

    public Channel(String uuid, String uom, String mnemonic) {
        super(uuid);
        this.uom = uom;
        this.mnemonic = mnemonic;
    }

    public String getUom() {
        return uom;
    }

    public String getMnemonic() {
        return mnemonic;
    }

}
