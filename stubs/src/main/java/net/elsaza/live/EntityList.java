/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the entities a query
 * found.
 */
package net.elsaza.live;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class EntityList<T> implements Iterable<T> {
    private final List<T> entities;

    public EntityList(List<T> entities) {
        this.entities = entities;
    }

    public List<T> getEntities() {
        return entities;
    }

    public Stream<T> stream() {
        return entities.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return entities.iterator();
    }
}
