/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: options of a storage
 * read; the in-memory store has none to apply.
 */
package net.elsaza.live;

public class StorageQueryOptions {
    public StorageQueryOptions() {
    }

    public StorageQueryOptions(boolean noAsync, boolean noCache) {
    }
}
