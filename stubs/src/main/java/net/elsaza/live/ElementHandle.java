/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a running extension
 * instance; closing it stops the instance.
 */
package net.elsaza.live;

import net.elsaza.live.host.HostLive;

public interface ElementHandle extends AutoCloseable {
    @Override
    void close();

    /**
     * Undoes everything the instance registered through its PrefixedLive.
     */
    class Default implements ElementHandle {
        private final PrefixedLive live;

        public Default(PrefixedLive live) {
            this.live = live;
        }

        @Override
        public void close() {
            ((HostLive) live).undoAll();
        }
    }
}
