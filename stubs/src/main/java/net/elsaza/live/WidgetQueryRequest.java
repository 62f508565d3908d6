/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: what a widget asks
 * for.
 */
package net.elsaza.live;

import com.google.gson.JsonElement;

public interface WidgetQueryRequest {
    Object config();

    JsonElement userConfig();

    String widgetId();

    String span();

    boolean follow();

    String description();

    String prefilter();

    Object lookupValues();
}
