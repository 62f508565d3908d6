/*
 * Plugin entry point that builds and registers the curve subsystem on a Live instance. It first
 * installs the extra-field and normalizer pipe functions. It then creates the standard and
 * calculated curve stores, each wired to its own change notifier. Both stores are published as
 * plugin services, pipe functions and REST endpoints, with each endpoint set using the other store
 * for clash checks. The curve identifier is started last.
 */
package net.elsaza.liverig.plugin.curves;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.api.UnitConverterService;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfigFowardingExpression;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfigFunctions;
import net.elsaza.liverig.plugin.units.UnitsService;

public class Main {
    public static final String STANDARD = "standard";
    public static final String CALCULATED = "calculated";

    private final net.elsaza.liverig.plugin.curves.identifier.Main identifier = new net.elsaza.liverig.plugin.curves.identifier.Main();

    /**
     * Static so pipe specs built through their constructors can reach the store via curves(); it
     * stays null until start assigns it.
     */
    private static StandardCurvesImpl curves;

    public static StandardCurves curves() {
        return curves;
    }

    public void start(Live live) throws Exception {
        SettingsRoot settings = live.settings();
        EntityContext context = live.data().getContext();

        ExtraFieldService extraFieldService = new ExtraFieldService(settings);
        live.pipes().addInstanceModule(new CurveExtraFunctions(extraFieldService));
        live.pipes().addConstructor(CurveExtraExpression.class);
        live.system().registerPluginService(NormalizerConfigFieldService.class, new NormalizerConfigFieldService(settings));
        // NormalizerConfigFieldService must be registered on the line above before this lookup, or
        // the functions module would get no service.
        live.pipes().addInstanceModule(new NormalizerConfigFunctions(live.system().getPluginService(NormalizerConfigFieldService.class)));
        live.pipes().addConstructor(NormalizerConfigFowardingExpression.class);

        curves = new StandardCurvesImpl(settings, context);
        CurveChangeNotifier<Curve> standardNotifier = new CurveChangeNotifier<>(live.engine().getEventLobby(), STANDARD);
        // Each store gets its own notifier, whose second argument ("standard" or "calculated")
        // distinguishes the two event streams.
        curves.registerObserver(live, standardNotifier);

        CalculatedCurvesImpl calculatedCurves = new CalculatedCurvesImpl(live, settings, context);
        CurveChangeNotifier<CalculatedCurve> calculatedNotifier = new CurveChangeNotifier<>(live.engine().getEventLobby(), CALCULATED);
        calculatedCurves.registerObserver(live, calculatedNotifier);

        live.system().registerPluginService(StandardCurves.class, curves);
        live.system().registerPluginService(CalculatedCurves.class, calculatedCurves);
        live.pipes().addInstanceModule(new CurveFunctions(curves, calculatedCurves));
        // Standard endpoints use calculated curves as the secondary set, and the calculated
        // endpoints below reverse this, so neither set can take a mnemonic the other already uses.
        live.web().addService("/curves", new CurvesService(curves, calculatedCurves, live.queries(), standardNotifier));
        live.web().addService("/calculated-curves", new CalculatedCurvesService(calculatedCurves, curves, live.queries(), calculatedNotifier));
        live.web().addService("/units", new UnitsService());
        live.exportPackage("net.elsaza.liverig.plugin.curves");
        live.exportPackage("net.elsaza.liverig.plugin.api");

        live.system().registerPluginService(UnitConverterService.class, new UnitConverterServiceImpl());

        // Runs after the standard store exists, since the identifier is handed that store.
        identifier.start(live, curves);
    }
}
