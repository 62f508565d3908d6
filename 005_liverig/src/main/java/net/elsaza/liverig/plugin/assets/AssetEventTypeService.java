/*
 * Two-way lookup between asset ids and their event types and names: a value can map to many ids,
 * and an id maps to at most one value.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetEventTypeService {
    @NotNull
    Set<String> getIdByEventType(@NotNull String eventType);

    @Nullable
    String getEventTypeById(@NotNull String id);

    @NotNull
    Set<String> getIdByName(@NotNull String name);

    @Nullable
    String getNameById(@NotNull String id);
}
