/*
 * Keeps the set of calculated curves and stores them through CurvesSettings. Each curve is also
 * exposed to the pipes engine as a module whose function evaluates the curve's expression. Stored
 * curves are registered at startup. saveToSettings undoes every registered module, then registers
 * and saves the new map, so the registered modules follow the last accepted map.
 * removeRegisteredCurves replays the undo actions and clears the parameter cache, so
 * getCurveParameters recomputes against the new definitions.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.ElementStatus;
import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.data.CurveExpressionTestResult;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import net.elsaza.liverig.plugin.settings.CurvesSettings;
import net.elsaza.liverig.plugin.util.PipesUtils;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;

import org.codehaus.groovy.util.ListHashMap;
import org.jetbrains.annotations.NotNull;

public class CalculatedCurvesImpl implements CalculatedCurves {
    static final String SETTINGS_NODE_ID = "calculated-curves";
    public static final String MODULE_CONTEXT_NAME = "calc";
    private static final String QUANTITY_TYPE_TEXT = "text";
    /**
     * Returned for curves with no expression or one that fails to parse; every such cache entry
     * shares this one instance.
     */
    private static final LinkedHashSet<String> EMPTY_SET = new LinkedHashSet<>();

    private final Live live;
    private final CurvesSettings<CalculatedCurve> curvesSettings;
    /**
     * Undo action of each module added to pipes, keyed by curve name in registration order; only
     * removeRegisteredCurves empties it.
     */
    private final Map<String, Live.Action> registeredCurves = new LinkedHashMap<>();
    private final LoadingCache<CalculatedCurve, LinkedHashSet<String>> cache;

    public CalculatedCurvesImpl(Live live, SettingsRoot settingsRoot, EntityContext context) throws Exception {
        // Built first because the next line registers the stored curves it loads, which are
        // converted through curveFromEntryValue.
        curvesSettings = new CurvesSettings<>(settingsRoot, context, SETTINGS_NODE_ID, this::curveFromEntryValue);
        this.live = live;

        registerCurvesToPipes(curvesSettings.getCurves());
        // Hands removeRegisteredCurves to Live as a described action, so the modules added here
        // can also be withdrawn through Live.
        live.describeAction("Safe-guard for " + SETTINGS_NODE_ID, this::removeRegisteredCurves);
        // Each curve's parameter list is recomputed once its entry is ten seconds old. A null
        // curve, an empty expression or any exception while parsing yields the empty set instead
        // of an error.
        cache = CacheBuilder.newBuilder()
                .expireAfterWrite(10, TimeUnit.SECONDS)
                .build(CacheLoader.from(curve -> {
                    try {
                        if (curve == null || Strings.isNullOrEmpty(curve.getExpression()))
                            return EMPTY_SET;
                        return PipesUtils.parseExpressionAndGetParameters(live.pipes().compiler(), curve.getExpression(), type(curve));
                    } catch (Exception e) {
                        return EMPTY_SET;
                    }
                }));
    }

    @Override
    public CurvesSettings<CalculatedCurve> curvesSettings() {
        return curvesSettings;
    }

    @Override
    public synchronized Map<?, ?> saveToSettings(Map<?, ?> input) {
        // Existing modules are withdrawn before the new ones are added. If registration throws,
        // the stored curves are registered again, the error is rethrown as
        // IllegalArgumentException and the settings are not saved.
        removeRegisteredCurves();
        ListHashMap map = new ListHashMap();

        // Keys are cast to String, so a key of any other type throws ClassCastException. Values
        // may be curves or maps, and anything else becomes null.
        for (Map.Entry<?, ?> entry : input.entrySet())
            map.put((String) entry.getKey(), curveFromEntryValue(entry.getValue()));

        try {
            registerCurvesToPipes(map);
        } catch (Exception e) {
            removeRegisteredCurves();
            try {
                registerCurvesToPipes(curvesSettings.getCurves());
            } catch (Exception restoreError) {
                e.addSuppressed(restoreError);
            }
            throw new IllegalArgumentException("Unable to register curves ", e);
        }

        curvesSettings.saveToSettings(map);
        return map;
    }

    @Override
    @NotNull
    public LinkedHashSet<String> getCurveParameters(@NotNull CalculatedCurve curve) {
        return cache.getUnchecked(curve);
    }

    @Override
    public @NotNull CurveExpressionTestResult testCurve(@NotNull CalculatedCurve curve) {
        try {
            // Uses the compiler from PipesUtils.fullPipeCompiler, not the live.pipes() compiler
            // the cache uses, and the result is not cached. A successful parse also stores the
            // parameters on the curve. Only a PipeException becomes an INVALID result.
            LinkedHashSet<String> parameters = PipesUtils.parseExpressionAndGetParameters(PipesUtils.fullPipeCompiler(live),
                    curve.getExpression(), type(curve));
            curve.setParameters(parameters);
            return new CurveExpressionTestResult(ElementStatus.VALID, curve.getExpression());
        } catch (PipeException ex) {
            return new CurveExpressionTestResult(ElementStatus.INVALID, curve.getExpression(), ex.getMessage());
        }
    }

    @Override
    public @NotNull CurveExpressionTestResult testExpression(String expression, String quantityType) {
        return testCurve(new CalculatedCurve(
                new Curve("test_unit", "test_color", "test_desc", quantityType, null),
                expression));
    }

    /**
     * Accepts an already built curve or a settings map loaded through CalculatedCurve.loadFromMap;
     * any other value gives null.
     */
    private CalculatedCurve curveFromEntryValue(Object obj) {
        CalculatedCurve curve = null;
        if (obj instanceof CalculatedCurve) {
            curve = (CalculatedCurve) obj;
        } else if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            curve = CalculatedCurve.loadFromMap(map);
        }
        return curve;
    }

    private void registerCurvesToPipes(Map<String, CalculatedCurve> input) throws Exception {
        for (Map.Entry<String, CalculatedCurve> e : input.entrySet()) {
            String key = e.getKey();
            CalculatedCurve curve = e.getValue();

            Type<?> type = QUANTITY_TYPE_TEXT.equals(curve.quantityType()) ?
                    Type.STRING :
                    Type.NUMBER; // default type is NUMBER

            // The module's function is named calc.<key>, so a curve saved as rop is callable as
            // calc.rop.
            Live.Action action = live.pipes()
                    .addModule(new CalculatedFunction(key, curve.getExpression(), type, live.pipes()));
            registeredCurves.put(key, action);
        }
    }

    private void removeRegisteredCurves() {
        registeredCurves.values().forEach(Live.Action::undo);
        registeredCurves.clear();
        cache.invalidateAll();
    }

    /**
     * Quantity type "text" gives STRING; any other value, null included, gives NUMBER.
     */
    @NotNull
    private static Type<?> type(@NotNull CalculatedCurve curve) {
        return QUANTITY_TYPE_TEXT.equals(curve.quantityType()) ?
                Type.STRING :
                Type.NUMBER; // default type is NUMBER
    }
}
