/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the store of every
 * event that entered the lobby.
 */
package net.elsaza.live;

public interface MainStorageProvider {
    /**
     * The stored events of the query's type in [from, to] of its timestamp field, in time order.
     */
    EventIterator query(StorageQuery query, long from, long to, StorageQueryOptions options);

    void delete(StorageQuery query, long from, long to);
}
