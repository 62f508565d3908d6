/*
 * Declares a search part that an asset type may offer, taking term lists, filters and flags.
 * Helper asks an AssetTypeService for that part and returns an empty collection when the type has
 * none, so callers need no null check.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AssetSearchService {
    @NotNull
    Collection<? extends Asset> search(@Nullable List<List<String>> terms, @Nullable Map<String, List<String>> filters, @Nullable List<String> flags);

    class Helper {
        private Helper() {
        }

        public static Collection<? extends Asset> search(@NotNull AssetTypeService assetTypeService, @Nullable List<List<String>> terms, @Nullable Map<String, List<String>> filters, @Nullable List<String> flags) {
            AssetSearchService partService = assetTypeService.getPartService(AssetSearchService.class);
            return partService == null
                    ? Collections.emptyList()
                    : partService.search(terms, filters, flags);
        }
    }
}
