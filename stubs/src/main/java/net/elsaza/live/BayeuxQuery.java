/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: queries pushed to a
 * browser (CometD/Bayeux); the stand-in has no push channel.
 */
package net.elsaza.live;

import java.util.ArrayList;
import java.util.List;

public class BayeuxQuery {
    private final List<Query> queries = new ArrayList<>();

    public BayeuxQuery addQuery(Query query) {
        queries.add(query);
        return this;
    }
}
