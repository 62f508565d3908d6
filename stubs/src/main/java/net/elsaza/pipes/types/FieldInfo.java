/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * named, typed field.
 */
package net.elsaza.pipes.types;

public class FieldInfo {
    private final String name;
    private final Type<?> type;

    public FieldInfo(String name, Type<?> type) {
        this.name = name;
        this.type = type;
    }

    String name() {
        return name;
    }
}
