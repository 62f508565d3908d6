/*
 * Shared JAX-RS handlers for a set of curve settings. Each instance has a primary holder it reads
 * and writes, and a secondary holder whose mnemonics the primary must not reuse. Read endpoints
 * need no authority, while saving requires ADMIN or MANAGE_HIGH_FREQUENCY_DATA. The events
 * endpoint subscribes the caller to the notifier's follow query. Every dependency is supplied
 * through the constructor, and most handlers return null or an empty list when it is absent.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import net.elsaza.live.BayeuxQuery;
import net.elsaza.live.Live;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.QueryResponse;
import net.elsaza.liverig.plugin.data.CurvesSettingLogData;
import net.elsaza.liverig.plugin.util.WebExceptionUtils;

import org.jetbrains.annotations.NotNull;

public abstract class GenericCurveService {
    private final CurvesSettingsHolder<?> curves;
    /**
     * Used only to reject clashing mnemonics on save and to merge into /all.
     */
    private final CurvesSettingsHolder<?> secondaryCurves;
    @NotNull
    private final String secondaryCurveName;
    private final Live.Queries queries;
    private final CurveChangeNotifier<?> curveChangeNotifier;

    /**
     * No-argument form with every dependency null and an empty secondary name.
     */
    public GenericCurveService() {
        this(null, null, "", null, null);
    }

    GenericCurveService(CurvesSettingsHolder<?> curves, CurvesSettingsHolder<?> secondaryCurves,
                        @NotNull String secondaryCurveName,
                        Live.Queries queries,
                        CurveChangeNotifier<?> curveChangeNotifier) {
        this.curves = curves;
        this.secondaryCurves = secondaryCurves;
        this.secondaryCurveName = secondaryCurveName;
        this.queries = queries;
        this.curveChangeNotifier = curveChangeNotifier;
    }

    @GET
    @NeedsNoAuthority
    @Path("/all")
    public Map<?, ?> all() {
        // Secondary curves are copied after primary ones, so on a shared key the secondary curve
        // is the one returned.
        HashMap<String, Curve> all = new HashMap<>();
        all.putAll(curves.getCurves());
        all.putAll(secondaryCurves.getCurves());
        return all;
    }

    @GET
    @NeedsNoAuthority
    public Map<?, ?> curves() {
        if (curves == null) return null;
        return curves.getCurves();
    }

    @GET
    @NeedsNoAuthority
    @Path("/log")
    public List<CurvesSettingLogData> loggedCurves(@QueryParam("includeData") Boolean addData,
                                                   @QueryParam("page") Integer page,
                                                   @QueryParam("limit") Integer pageSize) {
        if (curves == null) return null;
        // A missing or false includeData query parameter both mean false; page and limit are
        // passed on unchanged, possibly null.
        boolean includeData = Boolean.TRUE.equals(addData);
        return curves.loggedCurves(includeData, page, pageSize);
    }

    @GET
    @NeedsNoAuthority
    @Path("/log/{id}")
    public Map<String, ? extends Curve> loggedCurvesById(@PathParam("id") Integer id) {
        if (curves == null) return null;
        Map<String, ? extends Curve> loggedCurves = curves.loggedCurveById(id);
        // A null result from the holder becomes HTTP 404 instead of an empty body.
        if (loggedCurves == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
        return loggedCurves;
    }

    @PUT
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public Map<?, ?> saveCurves(Map<?, ?> input) {
        if (curves == null) return null;
        // Every String key is checked before anything is written, so one clash rejects the whole
        // input with HTTP 400. Non-String keys are not checked here.
        if (input != null) {
            for (Object key : input.keySet()) {
                if (key instanceof String && secondaryCurves.getCurve((String) key) != null) {
                    String erroMessage = "Mnemonic: " + key + ", is already used in " + secondaryCurveName + " curves";
                    throw WebExceptionUtils.webException(Response.Status.BAD_REQUEST, erroMessage);
                }
            }
        }
        // A null input skips the clash check and is handed to the holder as is.
        return curves.saveToSettings(input);
    }

    @POST
    @Path("events")
    @NeedsNoAuthority
    public List<QueryResponse> events() throws Exception {
        // Without a query registry or notifier there is nothing to subscribe to, so an empty list
        // is returned instead of failing.
        if (queries == null || curveChangeNotifier == null)
            return Collections.emptyList();
        // Registers a single Bayeux query built from the notifier's query in follow mode, so the
        // client keeps receiving change events.
        return queries.registerBayeuxQuery(new BayeuxQuery().addQuery(curveChangeNotifier.query().follow()));
    }

}
