/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * receives what a pipe emits.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.RowFields;

public interface Sink {
    void onRaw(ArrayRawEvent event);

    void onEvent(RowFields fields, ArrayRowList rows);
}
