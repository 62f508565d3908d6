/*
 * Defines the two rig permissions and registers each one with the auth service, using the English
 * text as the default description and adding a Portuguese one.
 */
package net.elsaza.liverig.plugin.wells.rig;

import java.util.Map;

import net.elsaza.live.Live;
import net.elsaza.live.PermissionDetails;
import com.google.common.collect.ImmutableMap;

public class RigPermission {

  /**
   * These strings equal the enum constant names, so the name() values registered in setup match
   * them.
   */
  public static final String VIEW_RIGS = "VIEW_RIGS";
  public static final String MANAGE_RIGS = "MANAGE_RIGS";

  public static void setup(Live live) throws Exception {
    for (Permissions permission : Permissions.values()) {
      // Each constant's map must hold en_us and pt_br keys; a missing key would pass null as that
      // description.
      PermissionDetails details = new PermissionDetails(permission.name(), permission.getDescription().get("en_us"));
      details.addDescription("pt_br", permission.getDescription().get("pt_br"));
      live.auth().addPermission(details);
    }
  }

  public enum Permissions {
    VIEW_RIGS(
        ImmutableMap.of(
            "en_us", "View rigs",
            "pt_br", "Visualizar sondas")),
    MANAGE_RIGS(
        ImmutableMap.of(
            "en_us", "Manage rigs",
            "pt_br", "Gerenciar sondas"));

    private final Map<String, String> description;

    Permissions(Map<String, String> description) {
      this.description = description;
    }

    public Map<String, String> getDescription() {
      return description;
    }
  }
}
