/*
 * Serves the per-type parameter configurations over JSON; each route takes the parameter type from
 * its path and resolves it through ParametersConfigService. Read routes need no authority, while
 * the POST and DELETE routes that change stored data need MANAGE_HIGH_FREQUENCY_DATA and run as
 * transactions. Null results from a type service are replaced with empty objects, so the response
 * body is always an object.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.assets.WebService;
import com.google.common.collect.ImmutableMap;
import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ParametersConfigResource {
    private final ParametersConfigService parametersConfigService;

    ParametersConfigResource(ParametersConfigService parametersConfigService) {
        this.parametersConfigService = parametersConfigService;
    }

    @NotNull
    private ParametersTypeConfigService<?> service(@NotNull String type) {
        ParametersTypeConfigService<?> service = parametersConfigService.get(type);
        if (service == null) {
            throw new WebService.NotFound("Service not found for " + type + ".");
        }
        return service;
    }

    @GET
    @Path("/{type}")
    @NeedsNoAuthority
    public ParameterTypeConfig get(@PathParam("type") String type) {
        ParameterTypeConfig parameterTypeConfig = service(type).get();
        return parameterTypeConfig == null ? new ParameterTypeConfig() : parameterTypeConfig;
    }

    @GET
    @Path("/{type}/options")
    @NeedsNoAuthority
    public Map<String, Object> getOptions(@PathParam("type") String type) {
        // Type services that do not override getOptions return an empty map.
        return service(type).getOptions();
    }

    @GET
    @Path("/{type}/config_options")
    @NeedsNoAuthority
    public Map<String, Object> getConfigOptions(@PathParam("type") String type) {
        return service(type).getConfigOptions();
    }

    @POST
    @Path("/{type}")
    @Transactional
    @NeedsAuthority("MANAGE_HIGH_FREQUENCY_DATA")
    public ParameterTypeConfig set(@PathParam("type") String type, @Nullable ParameterTypeConfig data) {
        // For services built on BaseParametersTypeConfigService, this overwrites the whole stored
        // configuration with the request body.
        ParameterTypeConfig savedData = service(type).set(data);
        return savedData == null ? new ParameterTypeConfig() : savedData;
    }

    @GET
    @Path("/{type}/log")
    @NeedsNoAuthority
    public Collection<SettingLogData> loggedSettings(@PathParam("type") String type) {
        return service(type).loggedSettings();
    }

    @DELETE
    @Path("/{type}/{id}")
    @Transactional
    @NeedsAuthority("MANAGE_HIGH_FREQUENCY_DATA")
    public Map delete(@PathParam("type") String type,
                                   @PathParam("id") String id,
                                   @Nullable Map<String, Object> params) {
        // Type services that do not override delete throw UnsupportedOperationException from the
        // interface default; the same holds for save below.
        service(type).delete(id, params);
        return ok();
    }

    @POST
    @Path("/{type}/save")
    @Transactional
    @NeedsAuthority("MANAGE_HIGH_FREQUENCY_DATA")
    public ParameterConfig save(@PathParam("type") String type, @Nullable Map<String, Object> data) {
        ParameterConfig saved = service(type).save(data);
        // A null save result, such as the one for a null body, is returned as an empty
        // ParameterConfig.
        return saved == null ? new ParameterConfig() : saved;
    }

    private ImmutableMap<String, String> ok() {
        // Gives DELETE a fixed {"status":"ok"} body.
        return ImmutableMap.of("status", "ok");
    }
}
