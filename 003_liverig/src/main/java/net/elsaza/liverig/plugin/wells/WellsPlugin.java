/*
 * Starts the wells plugin: it looks up services other plugins have registered and registers the
 * wells' channel catalogue. Then it starts four modules in a fixed order, adds the two
 * auto-analysis web services and registers a depth WidgetQueryHandler. The curve identifier
 * service and one DisplayUnitsService are shared between the catalogue registration, the depth
 * analysis service and the widget handler.
 */
package net.elsaza.liverig.plugin.wells;

import java.util.Objects;

import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.WidgetQueryHandler;
import net.elsaza.live.plugins.annotations.api.AnnotationService;
import net.elsaza.liverig.plugin.assets.AssetPerspectivePermission;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.EntityListService;
import net.elsaza.liverig.plugin.curves.CalculatedCurves;
import net.elsaza.liverig.plugin.curves.NormalizerConfigFieldService;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.curves.identifier.CurveIdentifierService;
import net.elsaza.liverig.plugin.normalizer.DepthNormalizerService;
import net.elsaza.liverig.plugin.wells.well.WellChannels;
import net.elsaza.liverig.plugin.widgets.AssetRequestConfigService;
import net.elsaza.liverig.plugin.widgets.AssetWidgetQueryDetailsExtractor;
import net.elsaza.liverig.plugin.widgets.AutoAnalysisService;
import net.elsaza.liverig.plugin.widgets.ChannelsExtractor;
import net.elsaza.liverig.plugin.widgets.DepthAutoAnalysisService;
import net.elsaza.liverig.plugin.widgets.DepthWidgetQueryHandler;
import net.elsaza.liverig.plugin.widgets.DisplayUnitsService;
import net.elsaza.liverig.plugin.widgets.PipesExpressions;
import net.elsaza.liverig.plugin.widgets.PipesMacroService;

/**
 * The wells plugin. The host starts it after the liverig plugin, whose services it takes from the
 * plugin services. The modules start in the order their lookups need: interventions, rigs (which
 * registers the RigRegistry), wells, then the TALVITRO output extension.
 */
public class WellsPlugin implements LivePlugin {
    /**
     * The four modules are created with the plugin but do nothing until start calls each in turn.
     */
    private final net.elsaza.liverig.plugin.wells.well.intervention.Main interventions = new net.elsaza.liverig.plugin.wells.well.intervention.Main();
    private final net.elsaza.liverig.plugin.wells.rig.Main rigs = new net.elsaza.liverig.plugin.wells.rig.Main();
    private final Main wells = new Main();
    private final net.elsaza.liverig.plugin.talvitro.Main talvitro = new net.elsaza.liverig.plugin.talvitro.Main();

    @Override
    public void start(Live live) throws Exception {
        // requireNonNull makes start fail at once with a NullPointerException if the providing
        // plugin has not registered the service.
        StandardCurves standardCurves = Objects.requireNonNull(live.system().getPluginService(StandardCurves.class));
        NormalizerConfigFieldService normalizerConfigFieldService = Objects.requireNonNull(live.system().getPluginService(NormalizerConfigFieldService.class));
        // This one service is used three times: for the channel catalogue, the depth analysis
        // service and the widget handler.
        CurveIdentifierService curveIdentifierService = Objects.requireNonNull(live.system().getPluginService(CurveIdentifierService.class));
        // the wells' channel catalogue: its keys are the @@channels macros the wells' queries and the widgets use
        curveIdentifierService.register(live, WellChannels.CHANNELS);

        interventions.start(live);
        rigs.start(live, standardCurves, normalizerConfigFieldService);
        wells.start(live, standardCurves);
        // The RigRegistry is looked up only after rigs.start has run, so the registry that module
        // registered is the one handed to the TALVITRO module.
        talvitro.start(live, standardCurves, live.system().getPluginService(net.elsaza.liverig.plugin.rigs.RigRegistry.class));

        // the widgets: the auto-analysis web services (time and depth) and the depth widget query handler
        AssetService assetService = live.system().getPluginService(AssetService.class);
        // Unlike the annotation and calculated-curve services, the asset service is used without a
        // null check.
        AnnotationService annotationService = Objects.requireNonNull(live.system().getPluginService(AnnotationService.class));
        CalculatedCurves calculatedCurves = Objects.requireNonNull(live.system().getPluginService(CalculatedCurves.class));
        // One instance is shared by the depth analysis service and the widget query handler.
        DisplayUnitsService displayUnitsService = new DisplayUnitsService(live.settings());
        // The time variant takes a fixed timestamp field expression where the depth variant takes
        // the curve identifier and display-unit services.
        live.web().addService("/autoAnalysis", new AutoAnalysisService(live, annotationService, assetService, ".timestamp:adjusted_index_timestamp"));
        live.web().addService("/depthAutoAnalysis", new DepthAutoAnalysisService(live, annotationService, assetService, curveIdentifierService, displayUnitsService));
        // The logged user is read once, when start runs, and kept by the EntityListService built
        // here.
        AssetPerspectivePermission assetPerspectivePermission = new AssetPerspectivePermission(live, new EntityListService(live.data().getContext(), live.settings(), live.auth().getLoggedUser()), assetService);
        // If the depth normalizer service is missing, start fails here, after both web services
        // have already been added.
        live.system().registerPluginService(WidgetQueryHandler.class, new DepthWidgetQueryHandler(new PipesExpressions(calculatedCurves),
                new AssetWidgetQueryDetailsExtractor(assetService, new PipesMacroService(live.pipes()), assetPerspectivePermission),
                new AssetRequestConfigService(), new ChannelsExtractor(standardCurves, calculatedCurves), displayUnitsService,
                curveIdentifierService, Objects.requireNonNull(live.system().getPluginService(DepthNormalizerService.class))));
    }
}
