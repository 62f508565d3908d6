/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * events a pipe emits as they are.
 */
package net.elsaza.pipes;

import java.util.ArrayList;
import java.util.List;

public class ArrayRawEvent extends ArrayList<Object> {
    public ArrayRawEvent(List<Object> events) {
        super(events);
    }
}
