/*
 * Moves roles from two broad asset permissions to finer per-area ones. A settings flag under
 * migrations/assets-permissions-migration records completion. The check, the role updates and the
 * flag write all run inside one context.inTransaction call. Roles holding MANAGE_ASSETS gain four
 * MANAGE_ permissions, roles holding ASSETS gain four VIEW_ permissions, and then both old names
 * are removed.
 */
package net.elsaza.liverig.plugin.migration;

import java.util.Iterator;

import net.elsaza.live.EntityContext;
import net.elsaza.live.EntityList;
import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.model.Role;
import net.elsaza.live.queries.AllRoles;

public class Migrations {
    public void executeAssetsPermissions(Live live) throws Exception {
        EntityContext context = live.data().getContext();
        SettingsNode node = live.settings().home().cd("migrations", new Object[0]).cd("assets-permissions-migration", new Object[0]);
        context.inTransaction(() -> {
            // The flag is read inside the transaction, so a call after a completed run returns
            // without touching any role. A missing value is not TRUE, so the migration runs.
            if (Boolean.TRUE.equals(node.get(Boolean.class)))
                return null;
            EntityList<Role> roles = context.find(new AllRoles());
            Iterator<Role> iterator = roles.iterator();
            while (iterator.hasNext()) {
                Role role = iterator.next();
                if (role.getPermissions().contains("MANAGE_ASSETS")) {
                    role.addPermissions(new String[] { "MANAGE_CREWS" });
                    role.addPermissions(new String[] { "MANAGE_RIGS" });
                    role.addPermissions(new String[] { "MANAGE_PRODUCTION_UNITS" });
                    role.addPermissions(new String[] { "MANAGE_COLLECTOR" });
                }
                if (role.getPermissions().contains("ASSETS")) {
                    role.addPermissions(new String[] { "VIEW_CREWS" });
                    role.addPermissions(new String[] { "VIEW_RIGS" });
                    role.addPermissions(new String[] { "VIEW_PRODUCTION_UNITS" });
                    role.addPermissions(new String[] { "VIEW_COLLECTOR" });
                }
                // Removal comes after both checks, so a role with both old permissions gets all
                // eight new ones. Every role is saved, whether or not it changed.
                role.getPermissions().remove("MANAGE_ASSETS");
                role.getPermissions().remove("ASSETS");
                context.save(role);
            }
            // Reached only after the loop ends, so an exception thrown for any role leaves the
            // flag unset.
            node.set(true);
            return null;
        });
    }

}
