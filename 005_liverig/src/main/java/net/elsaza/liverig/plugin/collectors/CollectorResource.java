/*
 * REST endpoints for collectors, each delegating to services. One unlinks a collector instance
 * from an asset, updating both sides' state. Two read and set the feature-disabled flag. Two start
 * or cancel a remote tree request identified by a RemoteControlRequestId.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.assets.AssetKey;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.server.RemoteControlUtils;

import org.jetbrains.annotations.NotNull;
import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CollectorResource {
	@NotNull
	private final AssetService assetService;
	@NotNull
	private final CollectorService collectorService;
	@NotNull
	private final CollectorTALVITROService collectorTalvitroService;

	CollectorResource(@NotNull AssetService assetService, @NotNull CollectorService collectorService,
	                  @NotNull CollectorTALVITROService collectorTalvitroService) {
		this.assetService = assetService;
		this.collectorService = collectorService;
		this.collectorTalvitroService = collectorTalvitroService;
	}

	@DELETE
	@Path("{type}/{id}/deleteCollector/{instance}")
	@NeedsAuthority(CollectorPermission.MANAGE_COLLECTOR)
	@Transactional
	public void deleteCollector(@PathParam("type") String type, @PathParam("id") String id, @PathParam("instance") String instance) {
		// requireNonNull throws if an asset type is not registered. @Transactional keeps both
		// removals in one transaction.
		AssetTypeService collectorTypeService = Objects.requireNonNull(assetService.get("collector"));
		// First drops the collector from the asset's state, then drops the asset from the
		// collector's state.
		CollectorSummaryUtil.removeCollectorOfAssetState(instance, id, Objects.requireNonNull(assetService.get(type)));
		CollectorSummaryUtil.removeAssetOfCollectorState(instance, new AssetKey(type, id), collectorTypeService, Objects.requireNonNull(collectorTypeService.getPartService(CollectorPartService.class)));
	}

	@GET
	@Path("/disabled")
	@NeedsNoAuthority
	public Boolean getCollectorsMonitoringDisable() {
		// Open without any authority, unlike the setter below, which needs ADMIN or
		// MANAGE_HIGH_FREQUENCY_DATA.
		return collectorService.getCollectorsFeatureDisabled();
	}

	@PUT
	@Path("/disabled")
	@NeedsAuthority({"ADMIN", "MANAGE_HIGH_FREQUENCY_DATA"})
	public void setCollectorsMonitoringEnable(Boolean disabled) {
		collectorService.setCollectorsFeatureDisabled(disabled);
	}

	@GET
	@Path("/witsmltree/{id}")
	@NeedsAuthority(CollectorPermission.MANAGE_COLLECTOR)
	public Map<String, Object> remoteControlGetTALVITROTree(@PathParam("id") String id, @QueryParam("qualifier") String qualifier, @QueryParam("instance") String instance, @QueryParam("sourceName") String sourceName, @QueryParam("rigName") String rigName, @QueryParam("level") String level, @QueryParam("force") Boolean force) {
		// Force defaults to on: a missing force or force=true gives true, and only an explicit
		// force=false gives false.
		boolean shouldForce = !Boolean.FALSE.equals(force);
		// Any query parameter left out is passed to the key as null.
		RemoteControlRequestId key = new RemoteControlRequestId(id, qualifier, instance, sourceName, rigName, level);
		return RemoteControlUtils.result(collectorTalvitroService.getTALVITROTree(key, shouldForce));
	}

	@PUT
	@Path("/cancel/witsmltree/{id}")
	@NeedsAuthority(CollectorPermission.MANAGE_COLLECTOR)
	public Map<String, Object> remoteControlCancelTALVITROTree(@PathParam("id") String id, @QueryParam("qualifier") String qualifier, @QueryParam("instance") String instance, @QueryParam("sourceName") String sourceName, @QueryParam("rigName") String rigName, @QueryParam("level") String level) {
		RemoteControlRequestId key = new RemoteControlRequestId(id, qualifier, instance, sourceName, rigName, level);
		boolean result = collectorTalvitroService.cancelTALVITROTree(key);
		// The reply is {"success": ""} or {"failure": ""}, depending on whether cancelTALVITROTree
		// returns true.
		return Collections.singletonMap(result ? "success" : "failure", "");
	}

}
