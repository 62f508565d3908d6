/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: receives the rows and
 * the control events of a query.
 */
package net.elsaza.live;

public interface QueryListener {
    void onEvent(QueryEvent event, boolean history) throws Exception;

    void onControl(ControlEvent event) throws Exception;

    class Empty implements QueryListener {
        @Override
        public void onEvent(QueryEvent event, boolean history) throws Exception {
        }

        @Override
        public void onControl(ControlEvent event) throws Exception {
        }
    }
}
