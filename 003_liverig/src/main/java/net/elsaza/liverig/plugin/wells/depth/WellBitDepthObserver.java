/*
 * Builds a well depth observer whose query comes from a new BitDepthQueryStrategy. Both
 * constructors only forward arguments to WellDepthObserver, which adds the well state strategy and
 * chooses the output strategy.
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

public class WellBitDepthObserver extends WellDepthObserver {

    /**
     * Same-asset mode: the single well type service becomes both the watched asset type and the
     * output type, so each well's result goes back to that well.
     */
    public WellBitDepthObserver(@NotNull Live live,
                            @NotNull AssetTypeService wellTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore) throws Exception {
        super(live, wellTypeService, qualifier, drillingCalcParametersService, semaphore, new BitDepthQueryStrategy());
    }

    /**
     * Intervention mode: the rig type service comes before the well one because WellDepthObserver
     * gives it to the base as the watched asset type. The well type service and type go to the
     * InterventionOutputStrategy.
     */
    public WellBitDepthObserver(@NotNull Live live,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull AssetTypeService wellTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull AssetRelationService assetRelationService,
                            @NotNull AssetTypeService interventionTypeService,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore,
                            @NotNull InterventionOutputStrategy.Type type) throws Exception {
        super(live, rigTypeService, wellTypeService, qualifier, assetRelationService, interventionTypeService,
                drillingCalcParametersService, semaphore, new BitDepthQueryStrategy(), type);
    }
}
