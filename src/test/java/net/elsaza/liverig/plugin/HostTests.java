package net.elsaza.liverig.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.host.HostMain;

/**
 * What the plugin's tests share: a map from keys and values, and the events of a type that the
 * host stand-in has stored.
 */
public final class HostTests {
    private HostTests() {
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    public static List<Event> stored(HostMain host, String eventType) throws Exception {
        List<Event> events = new ArrayList<>();
        try (EventIterator it = host.live().engine().getMainStorage()
                .query(new StorageQuery(eventType), 0, Long.MAX_VALUE, new StorageQueryOptions())) {
            while (it.moveNext())
                events.add(it.current());
        }
        return events;
    }
}
