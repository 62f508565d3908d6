/*
 * Lets an asset type add reference data from an asset into its AssetData, with the Helper
 * forwarding through the type's part service.
 */
package net.elsaza.liverig.plugin.assets;

import org.jetbrains.annotations.NotNull;

public interface AssetReferencesService {
    void includeReferences(@NotNull AssetData assetData, @NotNull Asset asset);

    class Helper {
        private Helper() {
        }

        public static void includeReferences(@NotNull AssetTypeService assetTypeService,
                                             @NotNull AssetData assetData,
                                             @NotNull Asset asset) {
            AssetReferencesService assetReferencesService = assetTypeService
                    .getPartService(AssetReferencesService.class);
            // A type without this part service leaves assetData unchanged.
            if (assetReferencesService != null)
                assetReferencesService.includeReferences(assetData, asset);
        }
    }
}
