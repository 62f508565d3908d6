package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import java.util.Objects;

import net.elsaza.live.LiveJson;

/**
 * One entry of a parameter type: an id and a display name. Subclasses add their own fields.
 * Equality compares the JSON form, the same form the entries are stored in, so two configs are
 * equal when every field, the subclass fields included, is equal; "unchanged" checks on save rely
 * on that.
 */
public class ParameterConfig {
    private String id;
    private String name;

    public ParameterConfig() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(LiveJson.toJsonTree(this), LiveJson.toJsonTree(o));
    }

    @Override
    public int hashCode() {
        return LiveJson.toJsonTree(this).hashCode();
    }
}
