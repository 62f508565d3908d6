/*
 * Shared setup for well depth observers. Subclasses pass only a query strategy, and each
 * constructor adds a new WellStateStrategy, which stores a hole_depth entry only when the depth
 * rises or the unit changes, plus an output strategy. The first constructor watches and writes
 * wells. The second watches rig assets and routes results through an InterventionOutputStrategy
 * built on the well type service.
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

abstract class WellDepthObserver extends BaseDepthObserver {

    public WellDepthObserver(@NotNull Live live,
                             @NotNull AssetTypeService wellTypeService,
                             @NotNull Function<String, ExtensionQualifier> qualifier,
                             @NotNull DrillingCalcParametersService drillingCalcParametersService,
                             @NotNull Semaphore semaphore,
                             @NotNull QueryStrategy queryStrategy) throws Exception {
        // wellTypeService is given both to the base and to SameAssetOutputStrategy, which returns
        // the source id as the target id.
        super(live, wellTypeService, qualifier, drillingCalcParametersService, semaphore,
                queryStrategy, new WellStateStrategy(), new SameAssetOutputStrategy(wellTypeService));
    }

    public WellDepthObserver(@NotNull Live live,
                             @NotNull AssetTypeService rigTypeService,
                             @NotNull AssetTypeService wellTypeService,
                             @NotNull Function<String, ExtensionQualifier> qualifier,
                             @NotNull AssetRelationService assetRelationService,
                             @NotNull AssetTypeService interventionTypeService,
                             @NotNull DrillingCalcParametersService drillingCalcParametersService,
                             @NotNull Semaphore semaphore,
                             @NotNull QueryStrategy queryStrategy,
                             @NotNull InterventionOutputStrategy.Type type) throws Exception {
        // rigTypeService fills the base's asset type slot here, and the strings go "rig" then
        // "well", the reverse of RigDepthObserver. Swapping either pair would swap source and
        // output.
        super(live, rigTypeService, qualifier, drillingCalcParametersService, semaphore,
                queryStrategy, new WellStateStrategy(), new InterventionOutputStrategy(wellTypeService,
                        assetRelationService, interventionTypeService, "rig", "well", type));
    }
}
