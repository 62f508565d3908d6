/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: which stored events
 * to read: an event type, a timestamp field and a term filter.
 */
package net.elsaza.live;

import net.elsaza.pipes.filters.TermFilter;

public class StorageQuery {
    private final String eventType;
    private String timestamp = "timestamp";
    private TermFilter where;
    private Integer limit;

    public StorageQuery(String eventType) {
        this.eventType = eventType;
    }

    /**
     * All fields are read by the stand-in.
     */
    public StorageQuery withSelect(String... fields) {
        return this;
    }

    /**
     * The stand-in reads its memory only.
     */
    public StorageQuery withFlags(Flag... flags) {
        return this;
    }

    public StorageQuery withTimestamp(String field) {
        if (field != null)
            this.timestamp = field;
        return this;
    }

    public StorageQuery withWhere(TermFilter where) {
        this.where = where;
        return this;
    }

    public StorageQuery withLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public String eventType() {
        return eventType;
    }

    public String timestamp() {
        return timestamp;
    }

    public TermFilter where() {
        return where;
    }

    public Integer limit() {
        return limit;
    }

    public enum Flag {
        NOASYNC, NOCACHE
    }
}
