/*
 * Base for the view services that read rigs, wells and interventions. The constructor resolves the
 * three asset type services under the names "rig", "well" and "intervention". Only when the
 * intervention service exists does it wrap that service and the AssetRelationService in a
 * RigWellInterventionRelationService. Subclasses build their view in getAsView from the protected
 * type fields, the relation helpers and getEventType. toPermissionView simply reads back the
 * AssetPermissionView that the subclass stored on the view through BaseView.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.util.List;

import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelation;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.wells.well.intervention.RigWellInterventionRelationService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared ground of the views that join rigs, wells and their interventions. The three asset type
 * services are looked up once, when the view is built, and stay null if their type is not
 * registered by then; subclasses check them before use. The relation lookups need the intervention
 * type.
 */
public abstract class CommonAssetTypeService<T extends BaseView> implements AssetTypeViewService<T> {
    /**
     * The class literal of the view type T, handed in by each subclass and returned unchanged by
     * getViewClass.
     */
    @NotNull
    private final Class<T> viewClass;
    @Nullable
    protected final AssetTypeService rigAssetTypeService;
    @Nullable
    protected final AssetTypeService wellAssetTypeService;
    @Nullable
    protected final AssetTypeService interventionAssetTypeService;
    /**
     * Null exactly when no intervention type service was found at construction. It is read only
     * through relationService(), which turns that null into an exception.
     */
    @Nullable
    private final RigWellInterventionRelationService relationService;

    protected CommonAssetTypeService(@NotNull Class<T> viewClass,
                                     @NotNull AssetService assetService,
                                     @NotNull AssetRelationService assetRelationService) {
        this.viewClass = viewClass;
        // The fields are final, so a type registered after this constructor runs is never seen by
        // this instance.
        this.rigAssetTypeService = assetService.get("rig");
        this.wellAssetTypeService = assetService.get("well");
        this.interventionAssetTypeService = assetService.get("intervention");
        // The wrapper is built only when the intervention type exists, because it is constructed
        // from that type service.
        this.relationService = interventionAssetTypeService != null
                ? new RigWellInterventionRelationService(assetRelationService, interventionAssetTypeService)
                : null;
    }

    @NotNull
    @Override
    public Class<T> getViewClass() {
        return viewClass;
    }

    /**
     * The view's own permission entries; without them ViewFunctions hides the view.
     */
    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull T data) {
        // Null when the subclass built the view without calling setPermissionView.
        return data.getPermissionView();
    }

    @Nullable
    protected AssetRelation getAssetRelationByActiveInterventionByWell(@NotNull String idWell, long begin, long end, @NotNull String timezone) {
        // Asks the relation service for a single relation of the well within begin..end in the
        // given timezone, and gets null when there is none.
        return relationService().getAssetRelationByActiveInterventionByWell(idWell, begin, end, timezone);
    }

    @Nullable
    protected AssetRelation getAssetRelationByActiveInterventionByRig(@NotNull String idRig, long begin, long end, @NotNull String timezone) {
        return relationService().getAssetRelationByActiveInterventionByRig(idRig, begin, end, timezone);
    }

    @NotNull
    protected List<AssetRelation> getAssetRelationsByWell(@NotNull String idWell, long begin, long end, @NotNull String timezone) {
        // Passes null for the relation service's fourth parameter. Begin, end and timezone go
        // through unchanged.
        return relationService().getAssetRelationsByWell(idWell, begin, end, null, timezone);
    }

    @NotNull
    protected List<AssetRelation> getAssetRelationsByRig(@NotNull String idRig, long begin, long end, @NotNull String timezone) {
        return relationService().getAssetRelationsByRig(idRig, begin, end, null, timezone);
    }

    @NotNull
    protected List<AssetRelation> getAssetRelationsByInterventionStatusByWell(@NotNull String idWell, @Nullable String status) {
        // The status may be null; WellInterventionListView calls this with null.
        return relationService().getAssetRelationsByInterventionStatusByWell(idWell, status);
    }

    @NotNull
    protected List<AssetRelation> getAssetRelationsByInterventionStatusByRig(@NotNull String idRig, @Nullable String status) {
        return relationService().getAssetRelationsByInterventionStatusByRig(idRig, status);
    }

    /**
     * The event type of the asset's normalizer, or null when it has none.
     */
    @Nullable
    protected static String getEventType(@NotNull AssetTypeService assetTypeService, @NotNull String id) {
        NormalizerConfig config = AssetNormalizerService.Helper.getNormalizer(assetTypeService, id);
        return config != null ? config.event_type() : null;
    }

    @NotNull
    private RigWellInterventionRelationService relationService() {
        // Every relation helper reaches the wrapper through here, so any of them throws
        // IllegalStateException when the intervention type was missing at construction.
        if (relationService == null)
            throw new IllegalStateException("Intervention asset type not registered");
        return relationService;
    }
}
