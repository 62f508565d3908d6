package net.elsaza.liverig.talvitro.objects;

/**
 * Parsed message: the header of the first matching message, with the raw reply inherited from
 * RawData.
 */
public class MessageData extends ParsedData {
    private MessageHeader header;

    public MessageHeader getHeader() {
        return header;
    }

    public void setHeader(MessageHeader header) {
        this.header = header;
    }
}
