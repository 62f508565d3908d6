/*
 * Serves the depth normalizer settings as JSON at /config through GET and PUT. Each is marked as
 * needing ADMIN or MANAGE_HIGH_FREQUENCY_DATA, and the reading and storing are done by
 * DepthNormalizerService.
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
 * REST endpoints for reading and writing the depth normalizer settings.
 */
@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DepthNormalizerResource {
    private final DepthNormalizerService depthNormalizerService;

    public DepthNormalizerResource(DepthNormalizerService depthNormalizerService) {
        this.depthNormalizerService = depthNormalizerService;
    }

    /**
     * This never returns null. With nothing stored, the service answers with default parameters,
     * which have depth normalization disabled and no unit.
     */
    @GET
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public DepthNormalizerParameters getConfig() {
        return this.depthNormalizerService.getConfig();
    }

    @PUT
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public void setConfig(DepthNormalizerParameters config) {
        this.depthNormalizerService.setConfig(config);
    }
}
