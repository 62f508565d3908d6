/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: where events enter
 * the host; it stores each one and hands it to the following queries.
 */
package net.elsaza.live;

import java.util.Map;

public interface EventLobby {
    void enter(String eventType, String source, Map<String, Object> event);
}
