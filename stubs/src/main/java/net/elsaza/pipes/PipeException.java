/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: an
 * error in a query.
 */
package net.elsaza.pipes;

public class PipeException extends Exception {
    public PipeException(String message) {
        super(message);
    }

    public PipeException(String message, Throwable cause) {
        super(message, cause);
    }

    public static void check(boolean condition, String message) throws PipeException {
        if (!condition)
            throw new PipeException(message);
    }
}
