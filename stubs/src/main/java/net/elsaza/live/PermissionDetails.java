/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a permission a plugin
 * adds, with its descriptions by locale.
 */
package net.elsaza.live;

import java.util.HashMap;
import java.util.Map;

public class PermissionDetails {
    private final String name;
    private final Map<String, String> descriptions = new HashMap<>();

    public PermissionDetails(String name, String description) {
        this.name = name;
        descriptions.put("en_us", description);
    }

    public void addDescription(String locale, String description) {
        descriptions.put(locale, description);
    }

    public String name() {
        return name;
    }
}
