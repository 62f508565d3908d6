/*
 * Shared setup for rig depth observers. Subclasses supply only a query strategy, and each
 * constructor adds a new RigStateStrategy and an output strategy before calling BaseDepthObserver.
 * The first constructor watches and writes the same rig asset type. The second watches well assets
 * and sends results through an InterventionOutputStrategy built on the rig type service.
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

abstract class RigDepthObserver extends BaseDepthObserver {

    public RigDepthObserver(@NotNull Live live,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore,
                            @NotNull QueryStrategy queryStrategy) throws Exception {
        // rigTypeService fills both the base's asset type slot and the SameAssetOutputStrategy,
        // whose target id is the source id, so each rig's result goes back to that same rig.
        super(live, rigTypeService, qualifier, drillingCalcParametersService, semaphore, queryStrategy, new RigStateStrategy(), new SameAssetOutputStrategy(rigTypeService));
    }

    public RigDepthObserver(@NotNull Live live,
                            @NotNull AssetTypeService wellTypeService,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull AssetRelationService assetRelationService,
                            @NotNull AssetTypeService interventionTypeService,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore,
                            @NotNull QueryStrategy queryStrategy,
                            @NotNull InterventionOutputStrategy.Type type) throws Exception {
        // wellTypeService, not rigTypeService, fills the base's asset type slot here. The strings
        // are passed as "well" then "rig", the reverse of WellDepthObserver, so swapping either
        // pair would swap source and output roles.
        super(live, wellTypeService, qualifier, drillingCalcParametersService, semaphore, queryStrategy,
                new RigStateStrategy(), new InterventionOutputStrategy(rigTypeService, assetRelationService,
                        interventionTypeService, "well", "rig", type));
    }
}
