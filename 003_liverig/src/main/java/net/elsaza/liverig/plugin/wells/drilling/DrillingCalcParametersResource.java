/*
 * Exposes the drilling calculation settings over JSON. GET and PUT on /config pass straight
 * through to DrillingCalcParametersService, and /curves/{id} looks a curve up in StandardCurves.
 * Each route carries the ADMIN and MANAGE_HIGH_FREQUENCY_DATA authority annotation.
 */
package net.elsaza.liverig.plugin.wells.drilling;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.StandardCurves;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DrillingCalcParametersResource {
    private final DrillingCalcParametersService drillingCalcParametersService;
    private final StandardCurves standardCurves;

    public  DrillingCalcParametersResource(DrillingCalcParametersService drillingCalcParametersService,
                                           StandardCurves standardCurves) {
        this.drillingCalcParametersService = drillingCalcParametersService;
        this.standardCurves = standardCurves;
    }

    @GET
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public DrillingCalcParameters getConfig() {
        // Never null, because the service substitutes a default instance when no configuration is
        // stored.
        return drillingCalcParametersService.getConfig();
    }

    @PUT
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public void setConfig(DrillingCalcParameters config) {
        // Storing also notifies the service's registered observers.
        drillingCalcParametersService.setConfig(config);
    }

    @GET
    @Path("/curves/{id}")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public Curve getCurve(@PathParam("id") String id) {
        // The id from the path is passed to StandardCurves unchanged.
        return standardCurves.getCurve(id);
    }
}
