/*
 * Immutable holder for an event type's id, type, name, event type string and extra fields. The
 * constructor turns null strings into empty ones, so the four string accessors never return null.
 * extra_fields is stored as given and may be null.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Map;

import com.google.common.base.Strings;

public class AssetEventTypeInfo {
    private final String id;
    private final String type;
    private final String name;
    private final String event_type;
    private final Map<String, Object> extra_fields;

    public AssetEventTypeInfo(String id, String type, String name, String event_type, Map<String, Object> extra_fields) {
        this.id = Strings.nullToEmpty(id);
        this.type = Strings.nullToEmpty(type);
        this.name = Strings.nullToEmpty(name);
        this.event_type = Strings.nullToEmpty(event_type);
        this.extra_fields = extra_fields;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String name() {
        return name;
    }

    public String event_type() {
        return event_type;
    }

    public Map<String, Object> extra_fields() {
        return extra_fields;
    }
}
