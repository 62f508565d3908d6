/*
 * Holds the current curves, keyed by mnemonic, for one settings id, and reads their change
 * history. Loading reads the JSON map stored in that settings node through `SharedSettings`, and
 * `convertFromMap` turns each entry into a curve with the supplied function, dropping entries it
 * cannot use. Saving writes the raw input, reloads it through the same conversion, and then passes
 * the result to every registered observer. The log reader points at the same child node, so the
 * history covers the entries that saving writes.
 */
package net.elsaza.liverig.plugin.settings;

import com.google.common.collect.ImmutableMap;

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
     * The field is volatile and is always replaced by a whole new map, so a reader of `getCurves`
     * sees one complete snapshot, never a half-built one.
     */
    private volatile ImmutableMap<String, T> curves = ImmutableMap.of();
    private final SettingLogReader logReader;

    private final ObserverCollection<CurvesObserver<T>> observers = new BaseObserverCollection<>();

    public CurvesSettings(
            SettingsRoot settingsRoot,
            EntityContext context,
            String curvesSettingsId,
            Function<Object, T> curvefromEntry
    ) {
        this.settings = settingsRoot;
        this.curvesSettingsId = curvesSettingsId;
        this.curveFromEntry = curvefromEntry;
        // `baseSettingsNode(...).cd(curvesSettingsId)` names the same node that `SharedSettings`
        // reads and writes for this key, so the logs match the stored curves.
        this.logReader = new SettingLogReader(context,
                SharedSettings.baseSettingsNode(settingsRoot)
                        .cd(curvesSettingsId)
        );

        // Loaded once here, so `getCurves` returns the stored curves right after construction.
        loadFromSettings();
    }

    public Map<String, T> getCurves() {
        return curves;
    }

    /**
     * Paging is passed on to the log reader, which returns entries newest first; when
     * `includeData` is false, each entry's new value is set to null, so the result lists only who
     * changed the curves and when.
     */
    public List<CurvesSettingLogData> loggedCurves(
            boolean includeData,
            @Nullable Integer page,
            @Nullable Integer pageSize
    ) {
        return logReader.loggedSettingsPrefix(
                page, pageSize
        ).map(
                CurvesSettingLogData::new
        ).map(
                c -> includeData ? c : c.withoutNewValue()
        ).collect(Collectors.toList());
    }

    public Map<String, T> loggedCurveById(Integer id) {
        // Parses the logged new value as a map; the result is null when no log with this id exists
        // under the curves node.
        Map<?, ?> loggedSetting = logReader.loggedSettingsById(id, Map.class);
        if (loggedSetting == null) {
            return null;
        }

        return convertFromMap(loggedSetting);
    }

    public void saveToSettings(Map<?, ?> input) {
        LOGGER.info("Saving calculated curves settings, {} entries", input.size());

        // A fresh `SharedSettings` is created here and has no cached value from an earlier read.
        SharedSettings sharedSettings = new SharedSettings<>(this.settings, curvesSettingsId, this::convertFromMap);
        sharedSettings.set(input);

        // Reloading makes `curves` hold the converted, validated entries rather than the raw
        // input, so invalid entries written to settings are left out here.
        loadFromSettings();

        // A single snapshot is taken, so every observer receives the same map even if `curves` is
        // replaced while they are being notified.
        ImmutableMap<String, T> localCurves = ImmutableMap.copyOf(curves);
        observers.forEach(curvesObserver -> curvesObserver.onCurvesChange(localCurves));
    }

    /**
     * Replaces the in-memory curves only; nothing is written to settings and observers are not
     * notified.
     */
    public void loadFromMap(Map<?, ?> map) {
        curves = convertFromMap(map);
    }

    private void loadFromSettings() {
        final SharedSettings<ImmutableMap<String, T>> settings =
                new SharedSettings<>(this.settings, curvesSettingsId, this::convertFromMap);
        loadFromSettings(settings);
    }

    private void loadFromSettings(SharedSettings<ImmutableMap<String, T>> settings) {
        curves = settings.get();
    }

    /**
     * Builds the curve map and skips bad entries with a warning. For example, {"GR": good, 5: x,
     * "": good} yields only GR: 5 is not a String, and the empty mnemonic is rejected.
     */
    private ImmutableMap<String, T> convertFromMap(final Map<?, ?> map) {
        if (map == null) {
            return ImmutableMap.of();
        }

        ImmutableMap.Builder<String, T> builder = ImmutableMap.builder();

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if(!(entry.getKey() instanceof String)) {
                LOGGER.warn("Invalid curve mnemonic: ({}) {}", entry.getKey().getClass(), entry.getKey());
                continue;
            }

            final String mnemonic = (String)entry.getKey();
            final T curve = this.curveFromEntry.apply(entry.getValue());
            // The conversion function may return null for a value it cannot read; that entry is
            // skipped.
            if(curve == null) {
                LOGGER.warn("Invalid curve {}: ({}) {}", mnemonic,
                        entry.getValue() == null ? null : entry.getValue().getClass(), entry.getValue());
                continue;
            }

            // An entry is kept only if its mnemonic is non-empty and `curve.isValid()` returns
            // true.
            if (!mnemonic.isEmpty() && curve.isValid()) {
                builder = builder.put(mnemonic, curve);
            } else {
                LOGGER.warn("Invalid curve {}: {} ({})", mnemonic, curve, entry.getValue());
            }
        }


        return builder.build();
    }

    /**
     * Delegates to the shared observer collection; the returned `Live.Action` comes from that
     * collection.
     */
    public Live.Action registerObserver(Live live, CurvesObserver<T> observer) throws Exception {
        return observers.registerObserver(live, observer);
    }
}
