/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * row over an array.
 */
package net.elsaza.pipes;

public class ArrayRow implements Row {
    private final Object[] values;

    public ArrayRow(Object[] values) {
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }
}
