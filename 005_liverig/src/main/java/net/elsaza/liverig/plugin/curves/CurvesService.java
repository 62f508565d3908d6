/*
 * Serves the standard curve endpoints through the GenericCurveService handlers. New mnemonics are
 * checked against the calculated curves, and change events come from the standard notifier.
 */
package net.elsaza.liverig.plugin.curves;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import net.elsaza.live.Live;
import net.elsaza.live.UseProxy;

@UseProxy
@Path("/")
@Consumes({"application/json"})
@Produces({"application/json"})
public class CurvesService extends GenericCurveService {
    // Leaves every dependency null, so the inherited handlers return null or an empty list.
    CurvesService() {
    }

    CurvesService(StandardCurves curves, CalculatedCurves calculatedCurves,
                  Live.Queries queries, CurveChangeNotifier<?> curveChangeNotifier) {
        super(curves, calculatedCurves, Main.CALCULATED, queries, curveChangeNotifier);
    }
}
