/*
 * Turns realtime internal events into collector state. For each event it makes sure a collector
 * asset exists for the event's instance. It then rewrites the "collector_summary" state of every
 * collector asset whose instance matches. The new summary combines the event, the per-source
 * summaries from the shared cacheCollectorSourcesTime map and the previous summary for that
 * instance.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import com.google.common.collect.ImmutableSet;
import net.elsaza.liverig.util.SafeConsumer;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

class CollectorInternalEventListener {
	static final String LAST_LIVERIG_METRICS_EVENT = "last_liverig_metrics_event";
	@NotNull private final Clock clock;
	@NotNull
	private final AssetTypeService collectorTypeService;
	@NotNull
	private final CollectorPartService collectorPartService;
	@NotNull
	private final ConcurrentHashMap<String,Map<String, CollectorSourceSummary>> cacheCollectorSourcesTime;

	public CollectorInternalEventListener(@NotNull Clock clock, @NotNull CollectorPartService collectorPartService, @NotNull AssetTypeService collectorTypeService,@NotNull ConcurrentHashMap<String,Map<String, CollectorSourceSummary>> cacheCollectorSourcesTime) {
		this.clock = clock;
		this.collectorTypeService = collectorTypeService;
		this.collectorPartService = collectorPartService;
		this.cacheCollectorSourcesTime = cacheCollectorSourcesTime;
	}

	void processInternalEvent(@NotNull Map<String, Object> event) {
		Map<?, ?> metadata = CollectorSummaryUtil.extractMetadataMap(event);
		// Events with no metadata, or whose realtime flag does not cast to Boolean true, are
		// ignored.
		if (metadata == null || !Boolean.TRUE.equals(Type.BOOLEAN.cast(metadata.get("realtime")))) return;
		String instance = Type.STRING.cast(metadata.get("instance"));
		if (instance == null) return;
		// Runs before the state update, so the collector lookup below targets an asset that has
		// just been made sure to exist.
		collectorPartService.createCollectorIfNotExists(instance);
		updateCollectorState(instance, event);

	}

	private void updateCollectorState(@NotNull String instance, @NotNull Map<String, Object> event) {
		// Matching is case-insensitive, so more than one asset can match, and each one gets its
		// own state update.
		collectorTypeService.list().stream().map(Collector.class::cast).
				filter(collector -> instance.equalsIgnoreCase(collector.getInstance())).
				forEach(SafeConsumer.safeConsumer(collector -> {
					updateCollectorStateWithCollectorSummary(instance, event, collector);
				}));
	}

	private void updateCollectorStateWithCollectorSummary(@NotNull String instance, @NotNull Map<String, Object> event, Collector collector) {
		// Given the old state entry, this drops any manual state and reads the map of summaries
		// keyed by instance. It replaces only this instance's entry, passing the previous summary
		// to the new one. It returns the whole map, so summaries of other instances in the same
		// state are kept.
		Function<StateEntry, Object> getUpdatedValue = oldEntry -> {
			ImmutableSet<CollectorSourceSummary> sourceSummaries = CollectorSummaryUtil.getCollectorSourceSummaries(instance, null, event, clock, null, null, cacheCollectorSourcesTime);
			CollectorSummaryUtil.removeManualState(collector.getId(), collectorTypeService);
			Map<String, CollectorSummary> collectors = CollectorSummaryUtil.getCollectorMapFromAssetState(oldEntry);
			CollectorSummary newCollectorSummary = new CollectorSummary(event, sourceSummaries, collectors.get(instance));
			collectors.put(instance, newCollectorSummary);
			return collectors;
		};
		CollectorSummaryUtil.setCollectorState(collector.getId(), "collector_summary", getUpdatedValue, collectorTypeService, collectorPartService);
	}

}
