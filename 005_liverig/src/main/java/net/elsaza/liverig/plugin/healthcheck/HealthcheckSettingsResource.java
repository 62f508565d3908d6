/*
 * Serves the health-check limits as JSON through GET and PUT at the resource root. Both are marked
 * as needing ADMIN or the collector-management permission, and the work goes to
 * HealthcheckConfigHolder.
 */
package net.elsaza.liverig.plugin.healthcheck;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.collectors.CollectorPermission;

/**
 * REST endpoints for reading and writing the collector health-check limits.
 */
@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class HealthcheckSettingsResource {
    private final HealthcheckConfigHolder configHolder;

    public HealthcheckSettingsResource(HealthcheckConfigHolder configHolder) {
        this.configHolder = configHolder;
    }

    @GET
    @NeedsAuthority({"ADMIN", CollectorPermission.MANAGE_COLLECTOR})
    public HealthcheckConfig getConfig() {
        return configHolder.getConfig();
    }

    /**
     * The holder stores the body and then pushes the limits it reads back to both monitors, so the
     * new limits apply from their next internal event.
     */
    @PUT
    @NeedsAuthority({"ADMIN", CollectorPermission.MANAGE_COLLECTOR})
    public void setConfig(HealthcheckConfig config) {
        configHolder.setConfig(config);
    }
}
