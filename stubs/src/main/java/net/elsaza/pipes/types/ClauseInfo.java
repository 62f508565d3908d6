/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * fields a clause makes.
 */
package net.elsaza.pipes.types;

import java.util.List;

public class ClauseInfo {
    private final List<FieldInfo> fields;

    public ClauseInfo(List<FieldInfo> fields) {
        this.fields = fields;
    }

    List<FieldInfo> fields() {
        return fields;
    }
}
