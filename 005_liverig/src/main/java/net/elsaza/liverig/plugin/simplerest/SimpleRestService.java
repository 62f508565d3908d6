/*
 * A JAX-RS resource at the root path that lists assets of every registered type as
 * AssetEventTypeInfo records. listAssets walks the asset types and wraps each type service with
 * the perspective permission. It keeps only assets whose type has a normalizer part and which have
 * a normalizer config. Each record carries that config's extra fields and a well name.
 * safeGetWellName takes the well name from asset state when available, otherwise from the config.
 */
package net.elsaza.liverig.plugin.simplerest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetEventTypeInfo;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetPerspectivePermission;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetState;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.plugin.assets.WebAssetTypeService;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SimpleRestService {

    private final AssetService assetService;
    private final AssetPerspectivePermission assetPerspectivePermission;

    public SimpleRestService(AssetService assetService, AssetPerspectivePermission assetPerspectivePermission) {
        this.assetService = assetService;
        this.assetPerspectivePermission = assetPerspectivePermission;
    }

    @GET
    @Path("/assets")
    public List<AssetEventTypeInfo> listAssets() {
        List<AssetEventTypeInfo> assets = new ArrayList<>();
        for (String assetType : assetService.getTypes()) {
            AssetTypeService typeService = assetService.get(assetType);
            // Types without a service are skipped rather than failing the whole listing.
            if (typeService == null)
                continue;

            // The wrapping happens before parts and assets are read, so every later lookup goes
            // through the permission wrapper.
            typeService = new WebAssetTypeService(typeService, assetPerspectivePermission);

            AssetNormalizerService normalizer = typeService.getPartService(AssetNormalizerService.class);
            // Without a normalizer part, no asset of this type can be described, so the whole type
            // is skipped.
            if (normalizer == null)
                continue;

            // May be null; safeGetWellName then falls back to the config.
            AssetStateService stateService = typeService.getPartService(AssetStateService.class);
            for (Asset asset : typeService.list()) {
                NormalizerConfig config = normalizer.getNormalizer(asset.getId());
                // Assets with no normalizer config are left out of the result.
                if (config != null) {
                    Map<String, Object> map = new HashMap<>();
                    // The map is sent under the keys "additional_fields" and "well_name", and the
                    // well name may be null.
                    map.put("additional_fields", config.extraFields());
                    map.put("well_name", safeGetWellName(config, stateService, asset));
                    assets.add(new AssetEventTypeInfo(asset.getId(), assetType, asset.getName(), config.event_type(), map));
                }
            }
        }
        return assets;
    }

    @Nullable
    public String safeGetWellName(@NotNull NormalizerConfig config,
                                   @Nullable AssetStateService stateService,
                                   @NotNull Asset asset) {
        // A "well_name" entry in asset state overrides the config. The config value is used when
        // there is no state service or no such entry.
        if (stateService != null) {
            AssetState assetState = stateService.getAssetState(asset.getId());
            StateEntry wellName = assetState.get("well_name", null);
            if (wellName != null)
                return Type.STRING.cast(wellName.getData());
        }
        return config.well_name();
    }
}
