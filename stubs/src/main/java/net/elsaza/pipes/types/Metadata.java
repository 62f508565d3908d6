/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * what a compiled stage emits and how it may run.
 */
package net.elsaza.pipes.types;

public class Metadata {
    private final Object type;
    private final boolean safe;
    private final int weight;
    private final Object window;
    private final Object output;

    public Metadata(Object type, boolean safe, int weight, Object window, Object output) {
        this.type = type;
        this.safe = safe;
        this.weight = weight;
        this.window = window;
        this.output = output;
    }

    public Object type() {
        return type;
    }

    public boolean safe() {
        return safe;
    }

    public Object window() {
        return window;
    }

    public Object output() {
        return output;
    }

    /**
     * The fields of row output, null for map events.
     */
    public RowFields getRowFields() {
        return type instanceof RowType ? ((RowType) type).fields() : null;
    }
}
