/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a stored extension
 * instance: its type and JSON config.
 */
package net.elsaza.live.model;

public class Extension {
    private final Integer id;
    private final String type;
    private final String config;
    private final boolean active;

    public Extension(Integer id, String type, String config, boolean active) {
        this.id = id;
        this.type = type;
        this.config = config;
        this.active = active;
    }

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getConfig() {
        return config;
    }

    public boolean isActive() {
        return active;
    }
}
