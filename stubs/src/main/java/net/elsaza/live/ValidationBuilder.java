/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: collects the fields
 * an extension config lacks.
 */
package net.elsaza.live;

import java.util.ArrayList;
import java.util.List;

public class ValidationBuilder {
    private final List<String> missing = new ArrayList<>();

    public ValidationBuilder required(boolean present, String field) {
        if (!present)
            missing.add(field);
        return this;
    }

    public ValidationBuilder requiredNotNull(Object value, String field) {
        return required(value != null, field);
    }

    public ValidationBuilder requiredValue(String value, String field) {
        return required(value != null && !value.isEmpty(), field);
    }

    /**
     * The fields found missing, in the order they were checked.
     */
    public List<String> missing() {
        return missing;
    }
}
