/*
 * Reads asset widget configuration from a widget query request and builds query layers from
 * expressions. It merges the user's configuration with the stored one, and a user configuration
 * with no assets takes the stored assets. Each layer it adds holds exactly one query carrying the
 * request's description, prefilter, lookup values and user configuration.
 */
package net.elsaza.liverig.plugin.widgets;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.List;

import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.WidgetQueryData;
import net.elsaza.live.WidgetQueryRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetRequestConfigService {
    private static final Gson GSON = new Gson();

    @Nullable
    public AssetWidgetConfig getWidgetConfig(WidgetQueryRequest request) {
        // Round-trips the loosely typed config through JSON so that Gson maps it onto
        // AssetWidgetConfig. A config that comes out null makes the whole method return null.
        final AssetWidgetConfig storedWidgetConfig = GSON.fromJson(GSON.toJson(request.config()), AssetWidgetConfig.class);

        if (storedWidgetConfig == null) {
            return null;
        }

        AssetWidgetConfig userWidgetConfig;
        // With no user config, or one that converts to null, the stored config is used as it is.
        if (request.userConfig() == null) {
            userWidgetConfig = storedWidgetConfig;
        } else {
            userWidgetConfig = GSON.fromJson(GSON.toJson(request.userConfig()), AssetWidgetConfig.class);
        }

        if (userWidgetConfig == null) {
            userWidgetConfig = storedWidgetConfig;
        }

        // A user config with no "assets" key keeps the empty list its field starts with, so it
        // ends up with the stored assets. When the user config is used, this replaces its asset
        // list with the stored config's list object.
        if (userWidgetConfig.getAssets().isEmpty()) {
            userWidgetConfig.setAssets(storedWidgetConfig.getAssets());
        }

        return userWidgetConfig;
    }

    /**
     * A null expression adds nothing. Otherwise exactly one layer holding a single query is
     * appended to the caller's list, which must be mutable.
     */
    public void maybeAddLayer(@Nullable String expression, @Nullable String reducer, @Nullable String span,
                              @NotNull WidgetQueryRequest request, @NotNull List<WidgetQueryData.WidgetQueryLayer> layers,
                              boolean follow, boolean preloadWindow, JsonElement userConfig) {
        if (expression != null) {
            layers.add(new WidgetQueryData.WidgetQueryLayer(Collections.singletonList(makeQuery(expression, reducer,
                    span, request, follow, preloadWindow, userConfig))));
        }
    }

    @NotNull
    private Query makeQuery(String expression, String reducer, String span, WidgetQueryRequest request,
                            boolean follow, boolean preloadWindow, JsonElement userConfig) {
        // The "userConfig" context is taken from request.userConfig(), converted to a plain object
        // by LiveJson. Reducer and span are passed through as given, even when null.
        return new Query(expression)
                .follow(follow)
                .reduceHistory(reducer)
                .span(span)
                .description(request.description())
                .prefilter(request.prefilter())
                .preloadWindow(preloadWindow)
                .context("userConfig", LiveJson.fromJson(request.userConfig(), Object.class))
                .lookupValues(QueryRequest.makeValues(request.lookupValues()));
    }
}
