/*
 * Builds a rig depth observer whose query comes from a new BitDepthQueryStrategy. Both
 * constructors only order their arguments and forward them to RigDepthObserver, which adds the rig
 * state strategy and picks the output strategy.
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

public class RigBitDepthObserver extends RigDepthObserver {

    /**
     * Same-asset mode: the rig type service is handed on once, and RigDepthObserver uses it both
     * as the watched asset type and as the output type.
     */
    public RigBitDepthObserver(@NotNull Live live,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore) throws Exception {
        super(live, rigTypeService, qualifier, drillingCalcParametersService, semaphore, new BitDepthQueryStrategy());
    }

    /**
     * Intervention mode: the well type service comes before the rig one because RigDepthObserver
     * gives it to the base as the watched asset type. The rig type service goes to the
     * intervention output strategy, and type is passed on to that strategy unchanged.
     */
    public RigBitDepthObserver(@NotNull Live live,
                            @NotNull AssetTypeService wellTypeService,
                            @NotNull AssetTypeService rigTypeService,
                            @NotNull Function<String, ExtensionQualifier> qualifier,
                            @NotNull AssetRelationService assetRelationService,
                            @NotNull AssetTypeService interventionTypeService,
                            @NotNull DrillingCalcParametersService drillingCalcParametersService,
                            @NotNull Semaphore semaphore,
                            @NotNull InterventionOutputStrategy.Type type) throws Exception {
        super(live, wellTypeService, rigTypeService, qualifier, assetRelationService, interventionTypeService,
                drillingCalcParametersService, semaphore, new BitDepthQueryStrategy(), type);
    }
}
