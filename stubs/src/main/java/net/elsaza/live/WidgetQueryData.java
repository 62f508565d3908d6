/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the queries of a
 * widget, by layer.
 */
package net.elsaza.live;

import java.util.List;

public class WidgetQueryData {
    private final List<WidgetQueryLayer> layers;
    private final String url;

    public WidgetQueryData(List<WidgetQueryLayer> layers, String url) {
        this.layers = layers;
        this.url = url;
    }

    public static class WidgetQueryLayer {
        private final List<Query> queries;

        public WidgetQueryLayer(List<Query> queries) {
            this.queries = queries;
        }
    }
}
