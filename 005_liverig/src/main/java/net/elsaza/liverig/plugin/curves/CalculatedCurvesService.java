/*
 * Serves calculated curves as a JSON REST resource and relies on GenericCurveService for the
 * shared curve operations. It adds a listing that tags each curve with its current validation
 * error and an endpoint that validates a single expression. Both endpoints delegate to the
 * CalculatedCurves instance given at construction.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.elsaza.live.Live;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.data.CurveExpressionTestResult;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.WebExceptionUtils;

import org.jetbrains.annotations.Nullable;

@UseProxy
@Path("/")
@Consumes({"application/json"})
@Produces({"application/json"})
public class CalculatedCurvesService extends GenericCurveService {

    @Nullable
    private final CalculatedCurves curves;

    // Leaves curves null; curves() then returns null and testExpression answers 400 Bad Request.
    CalculatedCurvesService() {
        curves = null;
    }

    CalculatedCurvesService(CalculatedCurves curves, StandardCurves standardCurves, Live.Queries queries,
                            CurveChangeNotifier<?> curveChangeNotifier) {
        super(curves, standardCurves,"standard", queries, curveChangeNotifier);
        this.curves = curves;
    }

    @Override
    @GET
    @NeedsNoAuthority
    public Map<String, CalculatedCurve> curves() {
        if (curves == null) return null;
        Map<String, CalculatedCurve> _curves = curves.getCurves();
        if (_curves == null) {
            throw WebExceptionUtils.webException(Response.Status.BAD_REQUEST, "Calculated curves couldn't be loaded.");
        }

        // Every request recompiles each curve. testCurve also stores the parameters it finds, so
        // the returned curve objects are changed in place.
        _curves.values().forEach(o -> o.setError(curves.testCurve(o).getError()));
        return _curves;
    }

    @POST
    @NeedsNoAuthority
    @Path("/expression/test")
    public CurveExpressionTestResult testExpression(@QueryParam("expression") String expression,
                                                    @QueryParam("quantityType") String quantityType) {
        if (curves == null) {
            throw WebExceptionUtils.webException(Response.Status.BAD_REQUEST, "Unexpected error. Calculated curves service is unavailable");
        }
        // A blank quantityType becomes null before it is passed on.
        return curves.testExpression(expression, Strings.emptyToNull(quantityType));
    }
}
