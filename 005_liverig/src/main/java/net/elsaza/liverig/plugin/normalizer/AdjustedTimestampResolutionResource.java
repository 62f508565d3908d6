/*
 * Serves the adjusted timestamp resolution as JSON at /config, reading it with GET and writing it
 * with PUT. Each is marked as needing ADMIN or MANAGE_HIGH_FREQUENCY_DATA, and storage is left to
 * AdjustedTimestampResolutionService.
 */
package net.elsaza.liverig.plugin.normalizer;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.UseProxy;

/**
 * REST endpoints for reading and writing the adjusted timestamp resolution settings.
 */
@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AdjustedTimestampResolutionResource {
    private final AdjustedTimestampResolutionService adjustedTimestampResolutionService;

    public AdjustedTimestampResolutionResource(AdjustedTimestampResolutionService adjustedTimestampResolutionService) {
        this.adjustedTimestampResolutionService = adjustedTimestampResolutionService;
    }

    @GET
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public AdjustedTimestampResolutionParameters getConfig() {
        return this.adjustedTimestampResolutionService.getConfig();
    }

    /**
     * The body is bound to AdjustedTimestampResolutionParameters, whose resolution counts the
     * trailing decimal digits to crop. It reaches the service as given, with no range check here.
     */
    @PUT
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public void setConfig(AdjustedTimestampResolutionParameters config) {
        this.adjustedTimestampResolutionService.setConfig(config);
    }
}
