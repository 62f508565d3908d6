/*
 * Plain holder for one index's mnemonic, type, unit and direction, filled by ChannelIndexParser.
 */
package net.elsaza.liverig.parser.talvitro;

class ChannelIndex {
    public String mnemonic;
    public String indexType;
    public String unit;
    public String direction;
}
