/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * rows a pipe emits.
 */
package net.elsaza.pipes;

import java.util.ArrayList;
import java.util.List;

public class ArrayRowList extends ArrayList<Row> {
    public ArrayRowList(List<Row> rows) {
        super(rows);
    }
}
