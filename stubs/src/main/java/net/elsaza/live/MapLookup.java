/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a lookup over a list
 * of entries.
 */
package net.elsaza.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class MapLookup implements Lookup {
    private final List<Entry> entries;

    public MapLookup(Collection<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public MapLookup(Entry[] entries) {
        this(Arrays.asList(entries));
    }

    @Override
    public Object get(String key) {
        List<Object> values = getMany(key);
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public List<Object> getMany(String key) {
        return entries.stream()
                .filter(e -> Objects.equals(e.key(), key))
                .map(Entry::value)
                .collect(Collectors.toList());
    }

    @Override
    public List<Entry> all() {
        return entries;
    }
}
