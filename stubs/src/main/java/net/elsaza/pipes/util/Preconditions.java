/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * argument and state checks.
 */
package net.elsaza.pipes.util;

public class Preconditions {
    public static void checkArgument(boolean condition) {
        if (!condition)
            throw new IllegalArgumentException();
    }

    public static void checkState(boolean condition) {
        if (!condition)
            throw new IllegalStateException();
    }

    public static void checkState(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
