/*
 * Resolves an asset request into the filter, id and name that an asset widget query needs. A
 * request with a lookup name short-circuits to macro references and skips the asset checks.
 * Otherwise the asset type and extension id are parsed from a "type/number" asset id, or the type
 * defaults to rig and the extension id comes from the request. Then the asset, its normalizer and
 * the user's view permission are checked. Unknown types, missing normalizers and denied permission
 * return null, while malformed ids and an empty event type throw a 400 error.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.Locale;

import javax.ws.rs.core.Response;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetPerspectivePermission;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.util.WebExceptionUtils;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetWidgetQueryDetailsExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetWidgetQueryDetailsExtractor.class);

    /**
     * Macro names that, when defined, replace the default filter. The first is used with lookups
     * and the second without.
     */
    private static final String ASSET_WIDGET_OVERRIDE_FILTER = "assetWidgetOverrideFilter";
    private static final String ASSET_WIDGET_OVERRIDE_FILTER_NO_LOOKUP = "assetWidgetOverrideFilterNoLookup";
    private static final String RIG_TYPE_SERVICE_QUALIFIER = "rig";

    @NotNull
    private final AssetService assetService;
    @NotNull
    private final PipesMacroService pipesMacroService;
    @NotNull
    private final AssetPerspectivePermission assetPerspectivePermission;

    public AssetWidgetQueryDetailsExtractor(@NotNull AssetService assetService,
                                            @NotNull PipesMacroService pipesMacroService,
                                            @NotNull AssetPerspectivePermission assetPerspectivePermission) {
        this.assetService = assetService;
        this.pipesMacroService = pipesMacroService;
        this.assetPerspectivePermission = assetPerspectivePermission;
    }

    /**
     * For example, "rig/42" selects the rig type service and extension 42. The event type of that
     * asset's normalizer becomes the filter, unless the no-lookup override macro exists.
     */
    @Nullable
    public AssetWidgetQueryDetails extractQueryDetails(@NotNull AssetRequest assetRequest) {
        String lookup = assetRequest.getLookup();
        // For example, lookup "w1" gives asset id "@@lookup.w1[0]" and name "@@lookup.w1.keys[0]".
        // The filter is "@@assetWidgetOverrideFilter" if that macro exists, otherwise
        // "@@lookupValue".
        if (!Strings.isNullOrEmpty(lookup)) {
            if (pipesMacroService.macroExists(ASSET_WIDGET_OVERRIDE_FILTER)) {
                return detailsForLookup("@@" + ASSET_WIDGET_OVERRIDE_FILTER, lookup);
            }

            return detailsForLookup("@@lookupValue", lookup);
        }

        String assetId = assetRequest.getAssetId();

        // Runs before getExtensionId, so an unknown type returns null even when the numeric part
        // of the id is malformed.
        String assetType = getAssetType(assetId);
        AssetTypeService assetTypeService = assetService.get(assetType);
        if (assetTypeService == null) {
            return null;
        }
        Integer extensionId = getExtensionId(assetRequest, assetId);
        Asset asset = assetTypeService.get(String.valueOf(extensionId));
        NormalizerConfig normalizerConfig = AssetNormalizerService.Helper.getNormalizer(assetTypeService,
                extensionId);
        if (normalizerConfig == null) {
            return null;
        }
        // The permission check runs before the event type check, so a user without permission gets
        // null rather than a 400 error for an empty event type.
        if (!assetPerspectivePermission.userCanView(asset)) {
            String id = String.format(Locale.ROOT, "%s/%s", assetType, extensionId);
            LOGGER.info("User does not have permission to view {}", id);
            return null;
        }

        String outputAssetId = null;
        if (!Strings.isNullOrEmpty(assetId)) {
            // Values are escaped as pipes strings, so they can be placed directly in a query.
            outputAssetId = Escapes.formatString(assetId);
        }

        String outputAssetName = null;
        if (asset != null) {
            outputAssetName = Escapes.formatString(asset.getName());
        }
        String eventType = normalizerConfig.event_type();

        // An empty event type is the only path after the permission check that throws, and it
        // gives a 400 error rather than null.
        if (Strings.isNullOrEmpty(eventType)) {
            throw WebExceptionUtils.webException(Response.Status.BAD_REQUEST, "Empty event type");
        }

        String filter;
        if (pipesMacroService.macroExists(ASSET_WIDGET_OVERRIDE_FILTER_NO_LOOKUP)) {
            filter = "@@" + ASSET_WIDGET_OVERRIDE_FILTER_NO_LOOKUP;
        } else {
            filter = Escapes.formatUnquotedString(eventType);
        }

        // The lookup is null because this path resolved a concrete asset rather than a lookup.
        return new AssetWidgetQueryDetails(filter, outputAssetId, outputAssetName, null);
    }

    @NotNull
    private AssetWidgetQueryDetails detailsForLookup(String filter, String lookup) {
        String l = "@@lookup." + lookup;
        return new AssetWidgetQueryDetails(filter, l + "[0]", l + ".keys[0]", lookup);
    }

    /**
     * Splits at the first slash only, so "rig/42/x" gives type "rig".
     */
    private String getAssetType(String assetId) {
        String assetType;
        if (assetId != null) {
            String[] assetIdParts = assetId.split("/", 2);
            assetType = assetIdParts[0];
        } else {
            // without an asset id, default to rig
            assetType = RIG_TYPE_SERVICE_QUALIFIER;
        }
        return assetType;
    }

    /**
     * Takes everything after the first slash, so "rig/42" gives 42. "rig" without a slash and
     * "rig/42/x" both throw a 400 error. With a null asset id, the request's extension id is
     * returned, which may itself be null.
     */
    private Integer getExtensionId(AssetRequest request, String assetId) {
        Integer extensionId;
        if (assetId != null) {
            String[] assetIdParts = assetId.split("/", 2);
            if (assetIdParts.length < 2) {
                throw WebExceptionUtils.webException(Response.Status.BAD_REQUEST, "Invalid asset id");
            }
            try {
                extensionId = Integer.valueOf(assetIdParts[1]);
            } catch (NumberFormatException e) {
                throw WebExceptionUtils.webException(Response.Status.BAD_REQUEST, "Invalid asset id");
            }
        } else {
            extensionId = request.getExtensionId();
        }
        return extensionId;
    }
}
