/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a query a browser
 * asks for.
 */
package net.elsaza.live;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

public class QueryRequest {
    private String expression;
    private boolean follow;

    public QueryRequest withExpression(String expression) {
        this.expression = expression;
        return this;
    }

    public QueryRequest withFollow(boolean follow) {
        this.follow = follow;
        return this;
    }

    /**
     * Lookup values as sent by a browser: a map of names to lists of values.
     */
    public static Map<String, List<String>> makeValues(Object lookupValues) {
        if (!(lookupValues instanceof Map))
            return Collections.emptyMap();
        Type type = new TypeToken<Map<String, List<String>>>() {
        }.getType();
        return LiveJson.fromJson(LiveJson.toJsonTree(lookupValues), type);
    }
}
