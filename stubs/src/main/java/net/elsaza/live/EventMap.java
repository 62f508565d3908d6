/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a map of event fields
 * being built.
 */
package net.elsaza.live;

import java.util.HashMap;
import java.util.Map;

public class EventMap extends HashMap<String, Object> {
    public EventMap(Map<String, Object> fields) {
        super(fields);
    }
}
