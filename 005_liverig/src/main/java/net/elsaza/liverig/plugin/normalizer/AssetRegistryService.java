/*
 * Exposes the rig registry's entries as JSON at this resource's root path, to callers with ADMIN
 * authority. The map returned by RigRegistry.entries is sent as it is.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.rigs.RigRegistry;

@UseProxy
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class AssetRegistryService {

    private final RigRegistry registry;

    public AssetRegistryService() {
        this(null);
    }

    public AssetRegistryService(RigRegistry registry) {
        this.registry = registry;

    }

    @GET
    @NeedsAuthority("ADMIN")
    public Map<String, RigRegistry.Config> get() {
        return registry.entries();
    }


}
