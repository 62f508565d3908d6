/*
 * Builds a well depth observer whose query comes from a new DepthValueQueryStrategy. Both
 * constructors forward their arguments to WellDepthObserver, which supplies the well state
 * strategy and the output strategy.
 */
package net.elsaza.liverig.plugin.wells.depth;

import java.util.concurrent.Semaphore;
import java.util.function.Function;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.wells.drilling.DrillingCalcParametersService;

import org.jetbrains.annotations.NotNull;

public class WellDepthValueObserver extends WellDepthObserver {

    /**
     * Same-asset mode: one well type service is the watched type and, through
     * SameAssetOutputStrategy, the output type, with the target id equal to the source id.
     */
    public WellDepthValueObserver(@NotNull Live live,
                            @NotNull AssetTypeService wellTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore) throws Exception {
        super(live, wellTypeService, qualifier, drillingCalcParametersService, semaphore, new DepthValueQueryStrategy());
    }

    /**
     * Intervention mode: the rig type service leads because WellDepthObserver passes it to the
     * base as the watched asset type. The well type service and type end up in the
     * InterventionOutputStrategy that routes results to wells.
     */
    public WellDepthValueObserver(@NotNull Live live,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull AssetTypeService wellTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull AssetRelationService assetRelationService,
                            @NotNull AssetTypeService interventionTypeService,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore,
                            @NotNull InterventionOutputStrategy.Type type) throws Exception {
        super(live, rigTypeService, wellTypeService, qualifier, assetRelationService, interventionTypeService,
                drillingCalcParametersService, semaphore, new DepthValueQueryStrategy(), type);
    }
}
