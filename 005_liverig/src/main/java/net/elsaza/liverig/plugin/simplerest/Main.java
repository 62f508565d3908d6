/*
 * Plugin entry point: start registers the simplerest extension type, then requires the
 * AssetService plugin service and throws IllegalStateException if it is absent. With that service
 * it builds an entity list service for the logged user and an asset permission check, and
 * publishes SimpleRestService under the name "simplerest".
 */
package net.elsaza.liverig.plugin.simplerest;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.AssetPerspectivePermission;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.EntityListService;
import com.google.common.base.Preconditions;

public class Main {
    public void start(Live live) throws Exception {
        live.engine().addExtensionType(new SimpleRestExtension(live));

        AssetService assetService = live.system().getPluginService(AssetService.class);
        Preconditions.checkState(assetService != null, "Asset service is not registered");

        EntityListService entityListService = new EntityListService(live.data().getContext(), live.settings(), live.auth().getLoggedUser());
        AssetPerspectivePermission assetPerspectivePermission = new AssetPerspectivePermission(live, entityListService,
                assetService);

        live.web().addService("simplerest", new SimpleRestService(assetService, assetPerspectivePermission));
    }
}
