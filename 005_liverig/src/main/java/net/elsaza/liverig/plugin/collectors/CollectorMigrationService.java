/*
 * Creates a collector asset for each peer listed in the config of an active "liverig-server"
 * extension that has no collector yet. Existing instances are gathered first. All creations then
 * run in one entity transaction.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.EntityContext;
import net.elsaza.live.EntityList;
import net.elsaza.live.LiveJson;
import net.elsaza.live.model.Extension;
import net.elsaza.live.queries.AllExtensions;
import net.elsaza.liverig.plugin.server.ServerExtensionConfig;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CollectorMigrationService {
	private static final Logger LOGGER = LoggerFactory.getLogger(CollectorMigrationService.class);

	private final EntityContext entityContext;
	private final CollectorTypeService collectorTypeService;

	CollectorMigrationService(EntityContext entityContext, CollectorTypeService collectorTypeService) {
		this.entityContext = entityContext;
		this.collectorTypeService = collectorTypeService;
	}

	@NotNull
	private EntityList<Extension> getExtensions() {
		return entityContext.find(new AllExtensions().byType("liverig-server"));
	}

	private static ServerExtensionConfig toConfig(@NotNull Extension extension) {
		return LiveJson.fromJson(extension.getConfig(), ServerExtensionConfig.class);
	}

	void migrateServerCollectors() {
		// Built before the transaction, from the instances of collectors that already exist.
		Set<String> migratedInstances = collectorTypeService.list().stream()
				.map(asset -> (Collector)asset)
				.map(Collector::getInstance)
				.collect(Collectors.toSet());
		entityContext.inTransaction(() -> {
			for (Extension extension : getExtensions()) {
				if (!extension.isActive()) continue;
				ServerExtensionConfig config = toConfig(extension);
				for (String peer : config.peers()) {
					// Matching is exact and case-sensitive. Adding each created peer to the set
					// stops a peer listed in several extensions from being created twice.
					if (migratedInstances.contains(peer)) continue;
					LOGGER.info("Creating collector asset for {}", peer);
					collectorTypeService.addCollector(peer);
					migratedInstances.add(peer);
				}
			}
			// The transaction callback must return a value, and the result is not used.
			return null;
		});
	}
}
