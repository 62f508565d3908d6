/*
 * Keeps the current curves, keyed by mnemonic, for one settings id: it reads them from shared
 * settings, converts each raw entry with the supplied function, and drops entries that fail
 * validation. saveToSettings writes new raw values, reloads the converted map and then tells
 * registered observers, while loadFromMap only swaps the in-memory map. A SettingLogReader on the
 * same settings node serves the history of saved values.
 */
package net.elsaza.liverig.plugin.settings;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.CurvesObserver;
import net.elsaza.liverig.plugin.data.CurvesSettingLogData;
import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;
import net.elsaza.liverig.plugin.util.BaseObserverCollection;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurvesSettings<T extends Curve> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CurvesSettings.class);

    private final SettingsRoot settings;
    private String curvesSettingsId;
    private final Function<Object, T> curveFromEntry;

    /**
     * Only ever replaced as a whole by a new immutable map, so readers of getCurves get one
     * complete snapshot; volatile makes each new snapshot visible to other threads.
     */
    private volatile ImmutableMap<String, T> curves = ImmutableMap.of();
    private final SettingLogReader logReader;
    private final ObserverCollection<CurvesObserver<T>> observers = new BaseObserverCollection<>();

    public CurvesSettings(SettingsRoot settingsRoot,
                          EntityContext context,
                          String curvesSettingsId,
                          Function<Object, T> curvefromEntry) {
        this.settings = settingsRoot;
        this.curvesSettingsId = curvesSettingsId;
        this.curveFromEntry = curvefromEntry;

        // The log reader points at the node named by the settings id under the base settings path,
        // and the constructor loads the curves at once, so getCurves is populated when
        // construction returns.
        logReader = new SettingLogReader(context, SharedSettings.baseSettingsNode(settingsRoot).cd(curvesSettingsId));
        this.loadFromSettings();
    }

    public Map<String, T> getCurves() {
        return curves;
    }

    public List<CurvesSettingLogData> loggedCurves(boolean includeData,
                                                   @Nullable Integer page,
                                                   @Nullable Integer pageSize) {
        // Pages of the setting log are wrapped as CurvesSettingLogData; with includeData false
        // each item drops its new value.
        return logReader.loggedSettingsPrefix(page, pageSize)
                .map(CurvesSettingLogData::new)
                .map(c -> includeData ? c : c.withoutNewValue())
                .collect(Collectors.toList());
    }

    public Map<String, T> loggedCurveById(Integer id) {
        Map<?, ?> loggedSetting = logReader.loggedSettingsById(id, Map.class);
        // Returns null, not an empty map, when the log has no entry for the id.
        if (loggedSetting == null)
            return null;
        return convertFromMap(loggedSetting);
    }

    public void saveToSettings(Map<?, ?> input) {
        LOGGER.info("Saving calculated curves settings, {} entries", input.size());
        SharedSettings<ImmutableMap<String, T>> sharedSettings = new SharedSettings<>(settings, curvesSettingsId, this::convertFromMap);
        sharedSettings.set(input);
        // Reloading after the write means observers receive the converted and filtered curves, not
        // the raw input, so entries rejected by convertFromMap never reach them.
        loadFromSettings();
        ImmutableMap<String, T> localCurves = ImmutableMap.copyOf(curves);
        observers.forEach(curvesObserver -> curvesObserver.onCurvesChange(localCurves));
    }

    /**
     * Replaces the in-memory curves only: nothing is written to settings and observers are not
     * notified.
     */
    public void loadFromMap(Map<?, ?> map) {
        curves = convertFromMap(map);
    }

    private void loadFromSettings() {
        loadFromSettings(new SharedSettings<>(settings, curvesSettingsId, this::convertFromMap));
    }

    private void loadFromSettings(SharedSettings<ImmutableMap<String, T>> settings) {
        curves = settings.get();
    }

    /**
     * A null map gives an empty map. An entry is skipped with a warning when its key is not a
     * String, the function returns null, the mnemonic is empty, or the curve reports itself
     * invalid; for example {"GR": valid, "": valid, 7: x} keeps only GR.
     */
    private ImmutableMap<String, T> convertFromMap(Map<?, ?> map) {
        if (map == null)
            return ImmutableMap.of();
        ImmutableMap.Builder<String, T> builder = ImmutableMap.builder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                LOGGER.warn("Invalid curve mnemonic: ({}) {}", entry.getKey().getClass(), entry.getKey());
                continue;
            }

            String mnemonic = (String) entry.getKey();
            T curve = curveFromEntry.apply(entry.getValue());
            if (curve == null) {
                LOGGER.warn("Invalid curve {}: ({}) {}", mnemonic,
                        entry.getValue() == null ? null : entry.getValue().getClass(), entry.getValue());
                continue;
            }

            if (mnemonic.isEmpty() || !curve.isValid()) {
                LOGGER.warn("Invalid curve {}: {} ({})", mnemonic, curve, entry.getValue());
                continue;
            }

            builder = builder.put(mnemonic, curve);
        }
        return builder.build();
    }

    public Live.Action registerObserver(Live live, CurvesObserver<T> observer) throws Exception {
        return observers.registerObserver(live, observer);
    }
}
