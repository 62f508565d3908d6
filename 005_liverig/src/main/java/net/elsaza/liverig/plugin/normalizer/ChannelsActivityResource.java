/*
 * Serves channel activity for one asset over four GET paths built from asset type and id. Each
 * handler first resolves the WebAssetTypeService for the type and calls checkCanView on the id.
 * Only then does it delegate to ChannelsActivityService. The endpoints declare NeedsNoAuthority,
 * so this per-asset call is the only access check shown here. Paths differ in segment count, so
 * {assetType}/{assetId}/status and {assetType}/{assetId}/{optionsPosition}/status do not overlap.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.assets.AssetPerspectivePermission;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.WebAssetTypeService;
import com.google.common.collect.ImmutableMap;

import org.jetbrains.annotations.NotNull;

@UseProxy
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class ChannelsActivityResource {
    private final ChannelsActivityService channelsActivityService;
    private final AssetService assetService;
    private final AssetPerspectivePermission assetPerspectivePermission;

    public ChannelsActivityResource(ChannelsActivityService channelsActivityService,
                                    AssetService assetService,
                                    AssetPerspectivePermission assetPerspectivePermission) {
        this.channelsActivityService = channelsActivityService;
        this.assetService = assetService;
        this.assetPerspectivePermission = assetPerspectivePermission;

    }

    /**
     * Looks up the type-specific service, passing in the perspective permission that its view
     * check uses.
     */
    public @NotNull WebAssetTypeService service(@NotNull String type) {
        return WebAssetTypeService.get(assetService, type, assetPerspectivePermission);
    }

    @GET
    @NeedsNoAuthority
    @Path("{assetType}/{assetId}")
    public List<ChannelActivity> activeChannels(@PathParam("assetId") String asset, @PathParam("assetType") String assetType) {
        WebAssetTypeService service = service(assetType);
        // The view check comes before the query, so channel data is only requested once the check
        // has passed.
        service.checkCanView(asset);
        return channelsActivityService.activeChannels(assetType, asset);

    }

    @GET
    @NeedsNoAuthority
    @Path("{assetType}/{assetId}/unconfigured")
    public List<UnconfiguredChannelActivity> activeUnconfiguredChannels(@PathParam("assetId") String asset, @PathParam("assetType") String assetType) {
        WebAssetTypeService service = service(assetType);
        service.checkCanView(asset);
        return channelsActivityService.unconfiguredChannels(assetType, asset);
    }

    @GET
    @NeedsNoAuthority
    @Path("{assetType}/{assetId}/status")
    public Map<String, List<ChannelActivity>> channelsStatus(@PathParam("assetId") String asset, @PathParam("assetType") String assetType) {
        WebAssetTypeService service = service(assetType);
        service.checkCanView(asset);
        // Guava's ImmutableMap rejects null values, so a null from either service call makes the
        // request fail. The keys keep their order, raw then normalized.
        ImmutableMap.Builder<String, List<ChannelActivity>> builder = ImmutableMap.builder();
        return builder.put("raw", channelsActivityService.configuredChannels(assetType, asset))
                .put("normalized", channelsActivityService.normalizedChannels(assetType, asset))
                .build();
    }

    @GET
    @NeedsNoAuthority
    @Path("{assetType}/{assetId}/{optionsPosition}/status")
    public List<ChannelActivity> channelsStatus(@PathParam("assetId") String asset, @PathParam("assetType") String assetType, @PathParam("optionsPosition") Integer positionInConfig) {
        WebAssetTypeService service = service(assetType);
        service.checkCanView(asset);
        return channelsActivityService.channelsStatus(assetType, asset, positionInConfig);
    }

}
