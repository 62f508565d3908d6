/*
 * Records raw events in the shared map, keyed by instance and then by source name. Events missing
 * metadata, an instance or a source name are dropped.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

class CollectorRawEventListener {
	static void processRawCollectorEvent(@NotNull Map<String, Object> event, @NotNull ConcurrentHashMap<String, Map<String, CollectorSourceSummary>> cacheCollectorSourcesTime) {
		Map<?, ?> metadata = CollectorSummaryUtil.extractMetadataMap(event);
		String sourceName = metadata != null ? Type.STRING.cast(metadata.get("source_name")) : null;
		String instance = metadata != null ? Type.STRING.cast(metadata.get("instance")) : null;
		if(instance != null && sourceName != null){
			// compute on a ConcurrentHashMap runs atomically per key: the first event for a source
			// creates its summary, and later ones are merged into it.
			cacheCollectorSourcesTime.computeIfAbsent(instance, k -> new ConcurrentHashMap<>()).compute(sourceName, (k, v) -> v == null ? new CollectorSourceSummary(event) : v.mergeNewEvent(event));
		}
	}
}
