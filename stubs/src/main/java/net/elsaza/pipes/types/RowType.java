/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * type of rows with named fields.
 */
package net.elsaza.pipes.types;

import net.elsaza.pipes.Row;

public class RowType implements Type<Row> {
    private final RowFields fields;

    public RowType(RowFields fields) {
        this.fields = fields;
    }

    @Override
    public Row cast(Object value) {
        return value instanceof Row ? (Row) value : null;
    }

    public RowFields fields() {
        return fields;
    }
}
