/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a table of keys to
 * values that queries read by name.
 */
package net.elsaza.live;

import java.util.List;

public interface Lookup {
    Object get(String key);

    List<Object> getMany(String key);

    List<Entry> all();

    class Entry {
        private final String key;
        private final Object value;

        public Entry(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String key() {
            return key;
        }

        public Object value() {
            return value;
        }
    }
}
