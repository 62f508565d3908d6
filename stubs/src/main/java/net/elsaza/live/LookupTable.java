/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a named lookup
 * queries use as lookup.NAME.
 */
package net.elsaza.live;

public class LookupTable {
    private final String name;
    private final Lookup lookup;

    public LookupTable(String name, String description, Lookup lookup) {
        this.name = name;
        this.lookup = lookup;
    }

    public String name() {
        return name;
    }

    public Lookup lookup() {
        return lookup;
    }
}
