/*
 * Registers the collector view and manage permissions with the platform's auth service, each with
 * an English and a Portuguese description. The private enum is the single list that setup walks.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Map;

import net.elsaza.live.Live;
import net.elsaza.live.PermissionDetails;
import com.google.common.collect.ImmutableMap;

public class CollectorPermission {
	public static final String MANAGE_COLLECTOR = "MANAGE_COLLECTOR";
	public static final String VIEW_COLLECTOR = "VIEW_COLLECTOR";

	static void setup(Live live) throws Exception {
		for (Permissions p : Permissions.values()) {
			// The enum constant name is the permission id, so it must stay equal to the public
			// string constants that resource annotations use.
			PermissionDetails p1 = new PermissionDetails(p.name(), p.getDescription().get("en_us"));
			p1.addDescription("pt_br", p.getDescription().get("pt_br"));

			live.auth().addPermission(p1);
		}
	}

	/**
	 * Each description map is keyed by locale code; setup reads "en_us" and "pt_br".
	 */
	private enum Permissions {
		VIEW_COLLECTOR(ImmutableMap.of("en_us","View collector", "pt_br", "Visualizar coletores")),
		MANAGE_COLLECTOR(ImmutableMap.of("en_us","Manage collector", "pt_br", "Gerenciar coletores"));

		private final Map<String, String> description;

		Permissions(Map<String, String> description) {
			this.description = description;
		}

		public Map<String, String> getDescription() {
			return description;
		}
	}
}
