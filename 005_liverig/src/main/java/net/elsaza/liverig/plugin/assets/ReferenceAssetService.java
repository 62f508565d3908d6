/*
 * Fills an asset's references by handing an EntityListService to AssetData.includeReferences. The
 * three-argument constructor builds that service from the context, settings root and user, while
 * the one-argument form takes one built elsewhere.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.live.EntityContext;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsRoot;

import org.jetbrains.annotations.NotNull;

public class ReferenceAssetService implements AssetReferencesService {

    private @NotNull final EntityListService entityListService;

    public ReferenceAssetService(@NotNull EntityContext entityContext,
                                 @NotNull SettingsRoot settingsRoot,
                                 @NotNull LoggedUser loggedUser){
        this(new EntityListService(entityContext, settingsRoot, loggedUser));
    }

    public ReferenceAssetService(@NotNull EntityListService entityListService){
        this.entityListService = entityListService;
    }

    @Override
    public void includeReferences(@NotNull AssetData assetData, @NotNull Asset asset) {
        assetData.includeReferences(entityListService, asset);
    }

}
