/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: how far a query has
 * gone.
 */
package net.elsaza.live;

public class ProgressInfo extends ControlEvent {
    private final long current;
    private final long total;

    public ProgressInfo(long current, long total, long elapsed) {
        this.current = current;
        this.total = total;
    }

    public long current() {
        return current;
    }

    public long total() {
        return total;
    }
}
