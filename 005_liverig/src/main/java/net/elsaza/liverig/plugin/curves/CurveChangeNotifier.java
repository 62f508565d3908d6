/*
 * Sends a change signal on the event lobby whenever the observed curves change, and builds the
 * query that listens for those signals for one curve type.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.LinkedHashMap;
import java.util.Map;

import net.elsaza.live.EventLobby;
import net.elsaza.live.Query;
import com.google.common.base.Strings;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;

public class CurveChangeNotifier<T extends Curve> implements CurvesObserver<T> {

    public static final String TYPE = "__curve";

    @NotNull
    private final EventLobby lobby;

    @NotNull
    private final String curveType;

    public CurveChangeNotifier(@NotNull EventLobby lobby, @NotNull String curveType) {
        this.lobby = lobby;
        this.curveType = curveType;
    }

    @NotNull
    public Query query() {
        // An empty curve type yields just "__curve", which matches signals of every curve type.
        StringBuilder sb = new StringBuilder(TYPE);
        if (!Strings.isNullOrEmpty(curveType))
            sb.append(" curve_type:").append(Escapes.formatString(curveType));
        return new Query(sb.toString());
    }

    @Override
    public void onCurvesChange(Map<String, T> curves) {
        Map<String, Object> event = new LinkedHashMap<>();
        // The event carries only the flag asking not to store it and the curve type; the changed
        // curves themselves are not sent.
        event.put("__skipstorage", true);
        event.put("curve_type", curveType);
        lobby.enter(TYPE, TYPE, event);
    }
}
