/*
 * Turns asset observer callbacks into events entered into an EventLobby under the __asset type,
 * and builds the query strings that select those events. Each callback picks an op name (save,
 * delete, normalizer, reprocess, state or part) and goes through the private event method. That
 * method builds an ordered map holding the asset type given at construction, the asset id, an
 * optional payload and the acting user's id. The static query method is the reading side: its
 * type, id, key and level terms match fields that event writes, and its user filter calls
 * asset_visible_to_user.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.live.EventLobby;
import net.elsaza.live.LiveJson;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.UserDef;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessRequest;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetChangeNotifier implements AssetObserver, AssetPartObserver, AssetStateObserver, AssetNormalizerObserver {
    /**
     * Used both as the two type arguments of lobby.enter and as the first word of every query
     * string, which ties the writing side to the reading side.
     */
    public static final String TYPE = "__asset";
    @NotNull
    private final EventLobby lobby;
    @NotNull
    private final String assetType;
    @NotNull
    private LoggedUser loggedUser;

    public AssetChangeNotifier(@NotNull EventLobby lobby, @NotNull String assetType, @NotNull LoggedUser loggedUser) {
        this.lobby = lobby;
        this.assetType = assetType;
        this.loggedUser = loggedUser;
    }

    /**
     * Each non-null filter adds a "field:value" term, with the value passed through
     * Escapes.formatString. A state of FALSE adds -event:state, while null or TRUE adds nothing.
     * For example, query("well", null, null, null, false, null) gives __asset, then type: with the
     * formatted "well", then -event:state.
     */
    @NotNull
    public static String query(@Nullable String type, @Nullable String id, @Nullable String key, @Nullable String level, @Nullable Boolean state, @Nullable LoggedUser loggedUser) {
        StringBuilder sb = new StringBuilder(TYPE);
        if (type != null) sb.append(" type:").append(Escapes.formatString(type));
        if (id != null) sb.append(" id:").append(Escapes.formatString(id));
        if (key != null) sb.append(" key:").append(Escapes.formatString(key));
        if (level != null) sb.append(" level:").append(Escapes.formatString(level));
        if (Boolean.FALSE.equals(state)) sb.append(" -event:state");

        // The visibility filter is added only when the user has an id. It passes event == 'delete'
        // as the allow-missing flag, so a delete event still matches after its asset no longer
        // exists.
        if (loggedUser != null) {
            Integer userId = loggedUser.getUser().getId();
            if (userId != null)
                sb.append(" => @filter asset_visible_to_user(")
                        .append(userId)
                        .append(", type, id, event == 'delete')");
        }

        return sb.toString();
    }

    /**
     * Overload for events that carry no action field.
     */
    private void event(@NotNull String op, @NotNull String id, @NotNull String name, @Nullable Object value, @Nullable String key, @Nullable String level) {
        event(op, id, name, value, key, level, null);
    }

    private void event(@NotNull String op, @NotNull String id, @NotNull String name, @Nullable Object value, @Nullable String key, @Nullable String level, @Nullable String action) {
        // A LinkedHashMap keeps the fields in the order they are put, with __skipstorage always
        // first.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("__skipstorage", true);
        event.put("event", op);
        event.put("type", assetType);
        event.put("id", id);
        if (action != null) event.put("action", action);
        // The payload goes under the caller's field name only after passing through its JSON tree
        // form; a null value leaves that field out.
        if (value != null) event.put(name, LiveJson.fromJson(LiveJson.toJsonTree(value), Object.class));
        if (key != null) event.put("key", key);
        if (level != null) event.put("level", level);
        // Any failure while reading the user is swallowed, so the event is still entered, just
        // without userId.
        try {
            UserDef user = loggedUser.getUser();
            if (user != null) {
                Integer userId = user.getId();
                if (userId != null) event.put("userId", userId);
            }
        }catch (Exception ignore){}

        lobby.enter(TYPE, TYPE, event);
    }

    @Override
    public void assetSaved(@NotNull Asset asset) {
        event("save", asset.getId(), "asset", asset, null, null);
    }

    @Override
    public void assetDeleted(@NotNull String id) {
        event("delete", id, "asset", null, null, null);
    }

    @Override
    public void normalizerSet(@NotNull String id, @Nullable NormalizerConfig config) {
        // A null config writes no config field and marks the action "deleted"; any other config is
        // "edited".
        event("normalizer", id, "config", config, null, null, config == null ? "deleted" : "edited");
    }

    @Override
    public void normalizerReprocess(@NotNull String id, @NotNull NormalizerReprocessRequest request) {
        // The request is sent in its withoutCallBacks() form.
        event("reprocess", id, "request", request.withoutCallBacks(), null, null);
    }

    @Override
    public void stateSet(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry value) {
        // The level is sent as its toString text. A null value writes no state field and marks the
        // action "deleted".
        event("state", id, "state", value, key, level.toString(), value == null ? "deleted" : "edited");
    }

    @Override
    public void partSet(@NotNull String id, @NotNull String part) {
        event("part", id, "part", part, null, null);
    }
}
