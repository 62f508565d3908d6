/*
 * Exposes the auto-switch and data-quality settings as one JSON resource. GET reads both current
 * configs into a combined object. PUT splits a combined object and stores each half in its own
 * service. Both methods need ADMIN or MANAGE_HIGH_FREQUENCY_DATA authority.
 */
package net.elsaza.liverig.plugin.autoswitch;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AutoSwitchParametersResource {
    private final AutoSwitchService autoSwitchService;

    private final DataQualityService dataQualityService;

    public AutoSwitchParametersResource(AutoSwitchService autoSwitchService, DataQualityService dataQualityService) {
        this.autoSwitchService = autoSwitchService;
        this.dataQualityService = dataQualityService;
    }

    @GET
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public AutoSwitchAndDataQualityParameters getConfig() {
        return new AutoSwitchAndDataQualityParameters(this.autoSwitchService.getConfig(), this.dataQualityService.getConfig());
    }

    @PUT
    @Path("/config")
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    public void setConfig(AutoSwitchAndDataQualityParameters config) {
        // The auto-switch half is stored first. If storing the data-quality half throws, the
        // auto-switch change has already been written.
        this.autoSwitchService.setConfig(config.getAutoSwitchParameters());
        this.dataQualityService.setConfig(config.getDataQualityParameters());
    }
}
