/*
 * Marks collectors OFFLINE in their "collector_summary" state. This happens either for every
 * collector when the plugin starts, or for the collectors whose instance matches the "instance"
 * field of a status event. Both paths share one routine that builds the new state from the old
 * entry through CollectorSummaryUtil.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.function.Function;

import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.util.SafeConsumer;

import org.jetbrains.annotations.NotNull;

class CollectorOfflineEventListener {
	@NotNull
	private final AssetTypeService collectorTypeService;
	@NotNull
	private final CollectorPartService collectorPartService;

	CollectorOfflineEventListener(@NotNull AssetTypeService collectorTypeService, @NotNull CollectorPartService collectorPartService) {
		this.collectorTypeService = collectorTypeService;
		this.collectorPartService = collectorPartService;
	}

	void changeAllInstancesToOfflineWhenPluginStarted() {
		collectorTypeService.list().stream().map(Collector.class::cast).forEach(SafeConsumer.safeConsumer(this::updateCollectorStatusToOffline));
	}

	void processStatusOfflineEvent(@NotNull Map<String, Object> event) {
		String instance = (String) event.get("instance");
		// Instances are compared case-insensitively, as in the internal-event listener, so every
		// matching asset is updated.
		collectorTypeService.list().stream().map(Collector.class::cast).
				filter(collector -> instance.equalsIgnoreCase(collector.getInstance())).
				forEach(SafeConsumer.safeConsumer(this::updateCollectorStatusToOffline));
	}

	private void updateCollectorStatusToOffline(@NotNull Collector collector) {
		// Computes the new state from the existing entry when it is applied, not when the lambda
		// is made.
		Function<StateEntry, Object> getUpdatedCollectorsValue = (oldEntry) -> CollectorSummaryUtil.getCollectorSummaryUpdatedToOffline(collector.getId(), collector.getInstance(), collectorTypeService, oldEntry);

		CollectorSummaryUtil.setCollectorState(collector.getId(), "collector_summary", getUpdatedCollectorsValue, collectorTypeService, collectorPartService);
	}
}
