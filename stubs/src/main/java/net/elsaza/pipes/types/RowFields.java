/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * named fields of rows.
 */
package net.elsaza.pipes.types;

import java.util.List;
import java.util.stream.Collectors;

public class RowFields {
    private final List<FieldInfo> fields;

    public RowFields(ClauseInfo clause) {
        this.fields = clause.fields();
    }

    public int size() {
        return fields.size();
    }

    public Iterable<?> names() {
        return fields.stream().map(FieldInfo::name).collect(Collectors.toList());
    }

    public boolean ommited(int index) {
        return false;
    }

    public String name(int index) {
        return fields.get(index).name();
    }
}
