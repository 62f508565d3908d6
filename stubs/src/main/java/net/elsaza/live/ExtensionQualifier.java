/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: names one extension
 * instance by its type and qualifier.
 */
package net.elsaza.live;

import java.util.Objects;

public class ExtensionQualifier {
    private final String type;
    private final String qualifier;

    public ExtensionQualifier(String type, String qualifier) {
        this.type = type;
        this.qualifier = qualifier;
    }

    public String qualifier() {
        return qualifier;
    }

    /**
     * An id of the instance, also used as event source and web path: "type/qualifier".
     */
    public String fullQualifier() {
        return type + "/" + qualifier;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExtensionQualifier))
            return false;
        ExtensionQualifier other = (ExtensionQualifier) o;
        return Objects.equals(type, other.type) && Objects.equals(qualifier, other.qualifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, qualifier);
    }

    @Override
    public String toString() {
        return fullQualifier();
    }
}
