/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: walks the stored
 * events a storage query found.
 */
package net.elsaza.live;

public interface EventIterator extends AutoCloseable {
    int count();

    boolean moveNext();

    Event current();

    /**
     * Removes the current event from the store.
     */
    void delete();

    @Override
    void close();
}
