/*
 * Registers the plugin's permissions with the Live auth service. setup walks every Permissions
 * constant and builds a PermissionDetails named after the constant, with the English text as its
 * main description and the Portuguese text added under "pt_br". The string constants on the outer
 * class match the enum constant names.
 */
package net.elsaza.liverig.plugin.wells;

import java.util.Map;

import net.elsaza.live.Live;
import net.elsaza.live.PermissionDetails;
import com.google.common.collect.ImmutableMap;

public class Permission {
  public static final String IMPORT_DATA = "IMPORT_DATA";
  public static final String ADVANCED_IMPORT_DATA = "ADVANCED_IMPORT_DATA";
  public static final String VIEW_WELLS = "VIEW_WELLS";
  public static final String MANAGE_WELLS = "MANAGE_WELLS";

  /**
   * Each constant yields one PermissionDetails. Its name comes from name(), so renaming a constant
   * changes the registered permission name.
   */
  public static void setup(Live live) throws Exception {
    for (Permissions permission : Permissions.values()) {
      PermissionDetails permissionDetails =
          new PermissionDetails(permission.name(), permission.getDescription().get("en_us"));
      permissionDetails.addDescription("pt_br", permission.getDescription().get("pt_br"));
      live.auth().addPermission(permissionDetails);
    }
  }

  public enum Permissions {
    IMPORT_DATA(
        ImmutableMap.of(
            "en_us",
            "Import data restricted by import goals",
            "pt_br",
            "Importar dados restringido por objetivos de importação")),

    ADVANCED_IMPORT_DATA(
        ImmutableMap.of(
            "en_us",
            "Advanced import data - not restricted by import goals",
            "pt_br",
            "Importar dados avançado - não restringido por objetivos de importação")),

    VIEW_WELLS(
        ImmutableMap.of(
            "en_us",
            "View wells",
            "pt_br",
            "Visualizar poços")), MANAGE_WELLS(
        ImmutableMap.of(
            "en_us",
            "Manage wells",
            "pt_br",
            "Gerenciar poços"));

    /**
     * Descriptions keyed by locale code; ImmutableMap.of keeps the map fixed after construction.
     */
    private final Map<String, String> description;

    Permissions(Map<String, String> description) {
      this.description = description;
    }

    public Map<String, String> getDescription() {
      return description;
    }
  }
}
