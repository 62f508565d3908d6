/*
 * Operations to add a collector asset for an instance, either always or only when none exists yet.
 */
package net.elsaza.liverig.plugin.collectors;

import org.jetbrains.annotations.NotNull;

public interface CollectorPartService {
	void addCollector(@NotNull String instance);
	void createCollectorIfNotExists(@NotNull String instance);
}
