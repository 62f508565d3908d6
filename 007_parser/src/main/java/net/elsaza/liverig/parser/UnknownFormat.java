/*
 * A ParseException that ParserFactory and WITSIRTSParser throw for a protocol, version or variant
 * they cannot handle.
 */
package net.elsaza.liverig.parser;

public class UnknownFormat extends ParseException {
    public UnknownFormat() {
    }

    public UnknownFormat(String message) {
        super(message);
    }

    public UnknownFormat(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownFormat(Throwable cause) {
        super(cause);
    }
}
