/*
 * REST endpoints that read and change which channel mnemonic and unit each registered curve key
 * uses, all passing the call on to CurveIdentifierService. Reads need no authority. Writes require
 * ADMIN or MANAGE_HIGH_FREQUENCY_DATA and run in a transaction.
 */
package net.elsaza.liverig.plugin.curves.identifier;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.LiveJson;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CurveIdentifierResource {
    private final CurveIdentifierService curveIdentifierService;

    CurveIdentifierResource(CurveIdentifierService curveIdentifierService) {
        this.curveIdentifierService = curveIdentifierService;
    }

    /**
     * Returns only registered keys, each with its current mnemonic and unit.
     */
    @NeedsNoAuthority
    @GET
    @NotNull
    public Map<String, CurveIdentifierService.IdentifiedChannel> getCurvesConfig() {
        return curveIdentifierService.getCurvesConfig();
    }

    /**
     * Synchronized so that two posted configurations are applied one after the other and do not
     * interleave their per-key writes.
     */
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    @POST
    @Transactional
    public synchronized void setCurvesConfig(@NotNull String input) {
        // The generic target type has to be captured with a TypeToken, because type erasure would
        // otherwise leave the IdentifiedChannel values as plain maps.
        final Type curvesMap = new TypeToken<Map<String, CurveIdentifierService.IdentifiedChannel>>() {
        }.getType();
        curveIdentifierService.setCurvesConfig((Map) LiveJson.fromJson(input, curvesMap));
    }

    @NeedsNoAuthority
    @GET
    @Path("mnemonic/{key}")
    @Nullable
    public String getMnemonic(@PathParam("key") @NotNull String key) {
        return curveIdentifierService.getMnemonic(key);
    }

    /**
     * Saves the mnemonic and rebuilds the key's pipes macro through the service.
     */
    @NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
    @Transactional
    @POST
    @Path("mnemonic")
    public void updateMnemonic(@QueryParam("key") @NotNull String key, @QueryParam("mnemonic") @Nullable String mnemonic) {
        curveIdentifierService.updateMnemonic(key, mnemonic);
    }
}
