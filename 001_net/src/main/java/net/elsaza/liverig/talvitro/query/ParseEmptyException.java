/*
 * Defines a ParseException subtype for replies that are empty. Its four constructors pass their
 * arguments straight to the superclass.
 */
package net.elsaza.liverig.talvitro.query;

import net.elsaza.liverig.parser.ParseException;

public class ParseEmptyException extends ParseException {
    public ParseEmptyException() {
    }

    public ParseEmptyException(String message) {
        super(message);
    }

    public ParseEmptyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParseEmptyException(Throwable cause) {
        super(cause);
    }
}
