/*
 * Registers two asset permissions, one for viewing and one for managing, with the platform's auth
 * service, each with an English and a Portuguese description. Their names are also exposed as
 * string constants.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Map;

import net.elsaza.live.Live;
import net.elsaza.live.PermissionDetails;
import com.google.common.collect.ImmutableMap;

public class Permission {

    /**
     * For each enum constant, the name becomes the permission id, en_us gives the main description
     * and pt_br is added as a second one. Any failure from addPermission propagates out of setup.
     */
    static void setup(Live live) throws Exception {
        for (Permissions p : Permissions.values()) {
            PermissionDetails p1 = new PermissionDetails(p.name(), p.getDescription().get("en_us"));
            p1.addDescription("pt_br", p.getDescription().get("pt_br"));
            live.auth().addPermission(p1);
        }
    }

    private enum Permissions {
        ASSETS(ImmutableMap.of(
                "en_us", "View assets",
                "pt_br", "Visualizar assets"
        )),
        MANAGE_ASSETS(ImmutableMap.of(
                "en_us", "Manage assets",
                "pt_br", "Gerenciar assets"
        ));

        private final Map<String, String> description;

        Permissions(Map<String, String> description) {
            this.description = description;
        }

        public Map<String, String> getDescription() {
            return description;
        }
    }

    /**
     * Same text as the enum constant names that setup registers, so callers can name a permission
     * without the private enum.
     */
    public static final String ASSETS = "ASSETS";
    public static final String MANAGE_ASSETS = "MANAGE_ASSETS";

}
