/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a change in a query's
 * life handed to its listener.
 */
package net.elsaza.live;

public abstract class ControlEvent {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
