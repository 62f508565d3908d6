/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: builds the queries of
 * a widget.
 */
package net.elsaza.live;

public interface WidgetQueryHandler {
    WidgetQueryData makeQueries(WidgetQueryRequest request);
}
