/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a storage index; the
 * in-memory store needs none.
 */
package net.elsaza.live;

import java.util.Arrays;
import java.util.List;

public class IndexDef {
    private final String type;
    private final List<String> fields;

    public IndexDef(String type, String... fields) {
        this(type, Arrays.asList(fields));
    }

    public IndexDef(String type, List<String> fields) {
        this.type = type;
        this.fields = fields;
    }

    public IndexDef withSparse(boolean sparse) {
        return this;
    }

    @Override
    public String toString() {
        return type + " " + fields;
    }
}
