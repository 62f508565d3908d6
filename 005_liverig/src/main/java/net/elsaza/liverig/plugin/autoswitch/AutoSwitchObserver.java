/*
 * Watches raw channel activity for one asset type. When a tracked channel goes quiet or comes
 * back, it re-picks the source of each normalizer curve and saves the new normalizer config. For
 * each asset it keeps an on/off flag with a timestamp for every curve and each of that curve's
 * configured options. Asset loads and normalizer changes create or prune these entries, and raw
 * events update them. An option turns off at the first event that lacks it. It turns on once a
 * report arrives at least the data-quality restore time after its last miss. When any flag flips,
 * each curve takes its active option with the lowest priority value. Changes to standard curves
 * can be recorded in an annotation.
 */
package net.elsaza.liverig.plugin.autoswitch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elsaza.live.Live;
import net.elsaza.live.plugins.annotations.api.AnnotationData;
import net.elsaza.live.plugins.annotations.api.AnnotationService;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetLoadedObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerObserver;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.curves.CurveSource;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import net.elsaza.liverig.plugin.normalizer.ChannelsActivityService;
import net.elsaza.liverig.plugin.normalizer.ConfiguredChannelActivity;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.pipes.time.Clock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSwitchObserver implements ChannelsActivityService.ChannelsActivityRawObserver, AssetLoadedObserver, AssetNormalizerObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoSwitchObserver.class);

    // Default used for options without tracked stats: treated as off
    private static final ChannelsStats CHANNEL_OFF = new ChannelsStats(0, true);

    @NotNull
    protected final AssetTypeService assetTypeService;

    @NotNull
    protected final String assetType;

    @NotNull
    protected final AutoSwitchService autoSwitchService;

    @Nullable
    private final Semaphore semaphore;

    @NotNull
    private final Clock clock;

    @NotNull
    private final StandardCurves standardCurves;

    @NotNull
    private final DataQualityService dataQualityService;

    @NotNull
    private final AnnotationService annotationService;

    @NotNull
    private final AssetNormalizerService normalizerService;

    /**
     * Keyed by asset ID, then curve name, then option. Concurrent maps at every level let
     * removeUnused delete entries while iterating them with forEach.
     */
    @VisibleForTesting
    final Map<String, Map<String, Map<CurveSource.CurveSourceOption, ChannelsStats>>> standardChannelsByAssetID = new ConcurrentHashMap<>();

    public AutoSwitchObserver(
            @NotNull Live live,
            @NotNull AssetTypeService assetTypeService,
            @NotNull String assetType,
            @NotNull AutoSwitchService autoSwitchService,
            @NotNull DataQualityService dataQualityService,
            @NotNull AnnotationService annotationService,
            @Nullable Semaphore semaphore,
            @NotNull StandardCurves standardCurves) {
        this.annotationService = annotationService;
        this.clock = live.time().clock();
        this.assetTypeService = assetTypeService;
        this.assetType = assetType;
        this.autoSwitchService = autoSwitchService;
        this.dataQualityService = dataQualityService;
        this.semaphore = semaphore;
        this.standardCurves = standardCurves;
        // Construction fails if the asset type offers no normalizer part service, since every path
        // reads or writes normalizers through it.
        this.normalizerService = Objects.requireNonNull(assetTypeService.getPartService(AssetNormalizerService.class));
    }

    @Override
    public synchronized void assetLoaded(@NotNull Asset asset) {
        final String id = asset.getId();
        NormalizerConfig normalizer = getNormalizerIfEnabled(id);
        if (normalizer == null) {
            return;
        }
        // Existing entries are kept by createAllStats, so loading an asset again does not reset
        // its on/off state.
        createAllStats(id, normalizer.curves());
    }

    @Override
    public synchronized void normalizerSet(@NotNull String id, @Nullable NormalizerConfig normalizer) {
        if (isAutoSwitchDisabled(normalizer)) {
            // Dropping the asset's state means that, if auto-switch is re-enabled later, every
            // option starts off again.
            standardChannelsByAssetID.remove(id);
            return;
        }
        final Map<String, CurveSource> curves = normalizer.curves();
        // Adding comes before pruning: new options get fresh entries, then options and curves
        // absent from the new config are removed, and surviving entries keep their state.
        createAllStats(id, curves);
        removeUnused(id, curves);
    }

    private void removeUnused(@NotNull String id, @NotNull Map<String, CurveSource> curves) {
        final Map<String, Map<CurveSource.CurveSourceOption, ChannelsStats>> channelsByStandardChannels = standardChannelsByAssetID.computeIfAbsent(id, s -> new ConcurrentHashMap<>());
        channelsByStandardChannels.forEach((s, curveSourceOptionChannelsStatsMap) -> {
            final CurveSource curveSource = curves.get(s);
            if (curveSource != null) {
                final List<CurveSource.CurveSourceOption> options = curveSource.options();
                // An option stays only if the curve still lists it. A curve no longer in the
                // config loses its whole option map.
                curveSourceOptionChannelsStatsMap.keySet().stream().filter(i -> !options.contains(i)).forEach(curveSourceOptionChannelsStatsMap::remove);
            } else {
                channelsByStandardChannels.remove(s);
            }
        });
    }

    private void createAllStats(@NotNull String id, @NotNull Map<String, CurveSource> curves) {
        final Map<String, Map<CurveSource.CurveSourceOption, ChannelsStats>> channelsByStandardChannels = standardChannelsByAssetID.computeIfAbsent(id, s -> new ConcurrentHashMap<>());
        final long now = clock.now();
        curves.forEach((s, curveSource) -> {
            final Map<CurveSource.CurveSourceOption, ChannelsStats> statsByChannel = channelsByStandardChannels.computeIfAbsent(s, c -> new ConcurrentHashMap<>());
            // A new option starts off and is stamped now. It can only turn on after a report at
            // least the restore time later.
            curveSource.options().forEach(curveSourceOption -> statsByChannel.computeIfAbsent(curveSourceOption, c -> new ChannelsStats(now, true)));

        });
    }

    @Override
    public void onRawEvent(
            @NotNull String assetType,
            @NotNull String assetId,
            @NotNull List<ConfiguredChannelActivity> configuredChannelActivities) {
        // Events are ignored when auto-switch is disabled globally, when they belong to another
        // asset type, or when they carry no asset ID.
        if (autoSwitchService.isDisable() || !this.assetType.equals(assetType) || Strings.isNullOrEmpty(assetId)) {
            return;
        }

        final NormalizerConfig normalizer = getNormalizerIfEnabled(assetId);
        if (normalizer == null) {
            return;
        }
        // If neither assetLoaded nor normalizerSet has filled this asset, this yields an empty
        // map. Then no flag exists and nothing can flip.
        final Map<String, Map<CurveSource.CurveSourceOption, ChannelsStats>> channelsByStandardChannels = standardChannelsByAssetID.computeIfAbsent(assetId, s -> new ConcurrentHashMap<>());

        final Map<String, CurveSource> curves = normalizer.curves();
        final Map<String, Map<CurveSource.CurveSourceOption, AutoSwitchStatus>> configuredMap = convert(configuredChannelActivities, curves);
        final long now = clock.now();
        // Set once any channel changes between on and off
        final AtomicBoolean flip = new AtomicBoolean(false);
        channelsByStandardChannels.forEach((s, curveSourceOptionChannelsStatsMap) -> {
            final Map<CurveSource.CurveSourceOption, AutoSwitchStatus> curveSourceOptionsForThisTarget = configuredMap.getOrDefault(s, Collections.emptyMap());
            curveSourceOptionChannelsStatsMap.forEach((curveSourceOption, channelsStats) -> {
                final AutoSwitchStatus status = curveSourceOptionsForThisTarget.get(curveSourceOption);
                if (status != null) {
                    // Both on and off run for every option even after flip is already true,
                    // because the argument is evaluated before compareAndSet. Only the first true
                    // result sets the flag.
                    flip.compareAndSet(false, on(channelsStats, status));
                } else {
                    // A tracked option absent from this event counts as inactive and is switched
                    // off immediately.
                    flip.compareAndSet(false, off(channelsStats, now));
                }
            });
        });
        if (flip.get()) {
            // newCurves holds the re-picked source for every curve, standard or not.
            final Map<String, CurveSource> newCurves = editNormalizer(curves, channelsByStandardChannels);
            List<CurveChanges> changeList = new ArrayList<>();
            Map<String, CurveSource> missingAlternatives = new HashMap<>();
            curves.forEach((s, curveSource) -> {
                // Only standard curves are reported. A non-standard curve's re-picked source is
                // still written below, but only if some standard curve changed.
                if (standardCurves.getCurve(s) == null) {
                    return;
                }
                CurveChanges change = getCurveChanges(curveSource, newCurves.get(s), s);
                if (change != null) {
                    changeList.add(change);
                } else {
                    final CurveSource.CurveSourceOption aux = getCurveSOptionFromCurveSource(curveSource);
                    // The curve kept its source. If that current source is off, or untracked and
                    // so defaulted to off, the curve has no active alternative and is listed as
                    // missing.
                    if (channelsByStandardChannels.getOrDefault(s, Collections.emptyMap()).getOrDefault(aux, CHANNEL_OFF).isOff()) {
                        missingAlternatives.put(s, curveSource);
                    }
                }
            });
            // Nothing is saved unless a standard curve's source actually changed, even when flags
            // flipped.
            if (!changeList.isEmpty()) {
                if (autoSwitchService.shouldCreateAnnotation()) {
                    try {
                        // A failure here is logged and swallowed, so the normalizer update below
                        // still happens.
                        createAnnotation(missingAlternatives, changeList, assetId, assetType, now);
                    } catch (Exception e) {
                        LOGGER.error("Error creating annotation", e);
                    }
                }
                // The saved config copies the old one but carries the re-picked curves.
                normalizerService.setNormalizer(assetId, new NormalizerConfig(normalizer, newCurves));
            }
        }

    }

    @Nullable
    private CurveChanges getCurveChanges(@NotNull CurveSource oldSource, @NotNull CurveSource newSource, @NotNull String curve) {
        // Equal sources mean no switch, and the null return keeps the curve out of changeList.
        if (oldSource.equals(newSource)) {
            return null;
        }
        return new CurveChanges(getCurveSOptionFromCurveSource(oldSource), getCurveSOptionFromCurveSource(newSource), curve);
    }

    @NotNull
    private CurveSource.CurveSourceOption getCurveSOptionFromCurveSource(@NotNull CurveSource oldSource) {
        // Rebuilds an option from the source's current selection, so it can be compared with the
        // new selection or looked up among the stats map's option keys.
        return new CurveSource.CurveSourceOption(oldSource.source(), oldSource.filter(), oldSource.mnemonic(), oldSource.depth_mnemonic(), oldSource.default_unit(), oldSource.priority());
    }

    private void createAnnotation(@NotNull Map<String, CurveSource> missingAlternatives, @NotNull List<CurveChanges> changeList, @NotNull String assetId, @NotNull String assetType, long now) throws Exception {
        // The annotation has zero length at the switch time. Its extra map carries the substituted
        // channels, the curves left without an alternative, and the gap and restore settings.
        final AnnotationData annotationData = new AnnotationData();
        annotationData.setAuthor("Live");
        annotationData.setBegin(now);
        annotationData.setEnd(now);
        annotationData.setCreatedAt(now);
        annotationData.setColor("red");
        annotationData.setSource("auto-switch");
        final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        builder.put("missingAlternatives",missingAlternatives);
        builder.put("substitutedChannels",changeList);
        builder.put("assetId",assetId);
        builder.put("assetType",assetType);
        builder.put("minimumGap",dataQualityService.minimumTimeForGapInMilliseconds());
        builder.put("minimumRestore",dataQualityService.minimumTimeForRestoreInMilliseconds());

        annotationData.setExtra(builder.build());
        annotationService.createOrUpdate(annotationData, false, false);
    }

    private static Map<String, CurveSource> editNormalizer(
            @NotNull Map<String, CurveSource> curves,
            @NotNull Map<String, Map<CurveSource.CurveSourceOption, ChannelsStats>> channelsByStandardChannels) {
        final Map<String, CurveSource> newCurves = new HashMap<>();
        curves.forEach((sc, curveSource) -> newCurves.put(sc, getPriority(curveSource, channelsByStandardChannels.get(sc))));

        return newCurves;

    }

    // Picks the active option with the lowest priority value; keeps the current source if none is active
    @NotNull
    private static CurveSource getPriority(
            @NotNull CurveSource curveSource, @NotNull Map<CurveSource.CurveSourceOption, ChannelsStats> channelsByStandardChannels) {
        // Example: options A (priority 1, off), B (2, on), C (2, on) and D (no priority) give B. A
        // is off, C does not strictly beat 2, and D is skipped. Untracked options count as off.
        int min = Integer.MAX_VALUE;
        Integer priority = null;
        CurveSource.CurveSourceOption aux = null;
        for (CurveSource.CurveSourceOption option : curveSource.options()) {
            priority = option.priority();
            if (priority != null && priority < min && !channelsByStandardChannels.getOrDefault(option, CHANNEL_OFF).isOff()) {
                min = priority;
                aux = option;
            }
        }

        if (aux != null) {
            // The chosen option becomes the current selection while the full option list is kept.
            return new CurveSource(aux, curveSource.options());
        } else return curveSource;

    }


    private boolean off(@NotNull ChannelsStats channelsStats, long now) {
        // The timestamp is refreshed on every miss, even when the option is already off, so the
        // restore delay counts from the most recent event that lacked the channel.
        channelsStats.setLastTimestamp(now);
        if (!channelsStats.isOff()) {
            channelsStats.setOff(true);
            return true;
        }
        return false;
    }

    private boolean on(@NotNull ChannelsStats channelsStats, @NotNull AutoSwitchStatus autoSwitchStatus) {
        // Example: with a restore time of 60000 ms and a last miss at 1000000, a report stamped
        // 1050000 keeps the option off, and one stamped 1060000 turns it on. The stored timestamp
        // is not updated here.
        if (channelsStats.isOff() && autoSwitchStatus.getTimestamp() - channelsStats.getLastTimestamp() >= dataQualityService.minimumTimeForRestoreInMilliseconds()) {
            channelsStats.setOff(false);
            return true;
        }
        return false;
    }

    private static Map<String, Map<CurveSource.CurveSourceOption, AutoSwitchStatus>> convert(
            @NotNull List<ConfiguredChannelActivity> configuredChannelActivities,
            @NotNull Map<String, CurveSource> curvesFromNormalizer) {

        final Map<String, Map<CurveSource.CurveSourceOption, AutoSwitchStatus>> response = new HashMap<>();

        configuredChannelActivities.forEach(i -> {
            final String target = i.getTarget();
            // The target gets an inner map even when the report is rejected below.
            final Map<CurveSource.CurveSourceOption, AutoSwitchStatus> mapOfCurves = response.computeIfAbsent(target, s -> new HashMap<>());
            CurveSource curveSourceFromNormalizer = curvesFromNormalizer.get(target);
            List<CurveSource.CurveSourceOption> optionsFromNormalizer = curveSourceFromNormalizer != null ? curveSourceFromNormalizer.options() : Collections.emptyList();
            // Example: options [A with mnemonic X, B with mnemonic Y]. Position 1 with mnemonic Y
            // records B. Position 1 with mnemonic X, or position 2, is dropped, and B then counts
            // as inactive.
            int position = i.getOptionsPosition().intValue();
            if (position >= 0 && position < optionsFromNormalizer.size()) {
                CurveSource.CurveSourceOption curveSourceOption = optionsFromNormalizer.get(position);
                if (i.getMnemonic().equals(curveSourceOption.mnemonic())) {
                    Double timestamp = i.getTimestamp();
                    Double adjustedIndexTimestamp = i.getAdjustedIndexTimestamp();
                    mapOfCurves.put(curveSourceOption, new AutoSwitchStatus(timestamp, adjustedIndexTimestamp));
                }
            }
        });
        return ImmutableMap.copyOf(response);
    }

    @Nullable
    private NormalizerConfig getNormalizerIfEnabled(@Nullable String id) {
        if (id == null) {
            return null;
        }
        final NormalizerConfig normalizer = normalizerService.getNormalizer(id);
        if (isAutoSwitchDisabled(normalizer)) {
            return null;
        }
        return normalizer;
    }

    private static boolean isAutoSwitchDisabled(@Nullable final NormalizerConfig normalizer) {
        // Auto-switch runs only for a normalizer that exists, is enabled, and has auto-switch
        // turned on.
        return normalizer == null || !normalizer.enabled() || !normalizer.enableAutoSwitch();
    }
}
