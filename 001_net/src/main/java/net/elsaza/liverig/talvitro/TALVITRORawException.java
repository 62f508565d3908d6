/*
 * A store failure that also keeps the server's supplemental message and an optional raw response;
 * its inherited message joins code and text, so -204 with "no match" reads "-204: no match".
 */
package net.elsaza.liverig.talvitro;

public class TALVITRORawException extends TALVITROException {

    private final String suppMsg;
    private final String raw;

    public TALVITRORawException(short returnValue, String suppMsg) {
        this(returnValue, suppMsg, null);
    }

    public TALVITRORawException(short returnValue, String suppMsg, String raw) {
        super(returnValue, returnValue + ": " + suppMsg);
        this.suppMsg = suppMsg;
        this.raw = raw;
    }

    public String getSuppMsg() {
        return suppMsg;
    }

    public String getRaw() {
        return raw;
    }
}
