/*
 * Builds a rig depth observer whose query comes from a new DepthValueQueryStrategy. Both
 * constructors forward their arguments unchanged to RigDepthObserver, which supplies the rig state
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

public class RigDepthValueObserver extends RigDepthObserver {

    /**
     * Same-asset mode: one rig type service serves as both the watched and the output asset type,
     * so results are written to the rig they were read from.
     */
    public RigDepthValueObserver(@NotNull Live live,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore) throws Exception {
        super(live, rigTypeService, qualifier, drillingCalcParametersService, semaphore, new DepthValueQueryStrategy());
    }

    /**
     * Intervention mode: the well type service is listed first because RigDepthObserver places it
     * in the base's asset type slot. The rig type service and type go into the
     * InterventionOutputStrategy that routes results.
     */
    public RigDepthValueObserver(@NotNull Live live,
                            @NotNull AssetTypeService wellTypeService,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull AssetRelationService assetRelationService,
                            @NotNull AssetTypeService interventionTypeService,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore,
                            @NotNull InterventionOutputStrategy.Type type) throws Exception {
        super(live, wellTypeService, rigTypeService, qualifier, assetRelationService, interventionTypeService,
                drillingCalcParametersService, semaphore, new DepthValueQueryStrategy(), type);
    }
}
