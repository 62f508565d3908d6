/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a query and how it
 * runs. The host matches its event type and simple field:value terms
 * (net.elsaza.live.host.QueryFilter); what follows "=>" is not evaluated.
 */
package net.elsaza.live;

import java.util.List;
import java.util.Map;

public class Query {
    private final String expression;
    private String description;
    private String span;
    private boolean follow;
    private boolean forceSyncListener;
    private QueryListener listener;

    public Query(String expression) {
        this("pipes", expression);
    }

    /**
     * Only the pipes language is known to the stand-in.
     */
    public Query(String language, String expression) {
        this.expression = expression;
    }

    public Query description(String description) {
        this.description = description;
        return this;
    }

    public Query span(String span) {
        this.span = span;
        return this;
    }

    public Query follow() {
        return follow(true);
    }

    public Query follow(boolean follow) {
        this.follow = follow;
        return this;
    }

    public Query preloadWindow() {
        return preloadWindow(true);
    }

    // preloadWindow, reduceHistory, prefilter, context and lookupValues feed the pipes operators,
    // which the stand-in does not evaluate.
    public Query preloadWindow(boolean preloadWindow) {
        return this;
    }

    public Query listenWith(QueryListener listener) {
        this.listener = listener;
        return this;
    }

    public Query forceSyncListener() {
        return forceSyncListener(true);
    }

    public Query forceSyncListener(boolean forceSyncListener) {
        this.forceSyncListener = forceSyncListener;
        return this;
    }

    public boolean getForceSyncListener() {
        return forceSyncListener;
    }

    public Query reduceHistory(String reduceHistory) {
        return this;
    }

    public Query prefilter(String prefilter) {
        return this;
    }

    public Query context(String key, Object value) {
        return this;
    }

    public Query lookupValues(Map<String, List<String>> lookupValues) {
        return this;
    }

    public String expression() {
        return expression;
    }

    public String span() {
        return span;
    }

    public boolean isFollow() {
        return follow;
    }

    public QueryListener listener() {
        return listener;
    }

    @Override
    public String toString() {
        return (description != null ? description + ": " : "") + expression
                + (span != null ? " [" + span + "]" : "") + (follow ? " (follow)" : "");
    }
}
