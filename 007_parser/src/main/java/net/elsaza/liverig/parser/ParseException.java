package net.elsaza.liverig.parser;

/**
 * Input that a parser cannot read. It is not an IOException, so callers can tell bad data from a
 * broken stream.
 */
public class ParseException extends Exception {
    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
