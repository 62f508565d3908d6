/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a batch of rows
 * handed to a query listener.
 */
package net.elsaza.live;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class QueryEvent extends ArrayList<Map<String, Object>> {
    public QueryEvent(Map<String, Object> row) {
        add(row);
    }

    public QueryEvent(Collection<? extends Map<String, Object>> rows) {
        super(rows);
    }
}
