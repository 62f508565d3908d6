/*
 * Plain container of public, mutable string fields describing one channel and its index; it has no
 * behaviour or validation.
 */
package net.elsaza.liverig.talvitro.objects;

public class ChannelDataObject {
    public String id;
    public String uid;
    public String mnemonic;
    public String uom;
    public String dataType;
    public String indexMnemonic;
    public String indexUom;
    public String indexType;
}
