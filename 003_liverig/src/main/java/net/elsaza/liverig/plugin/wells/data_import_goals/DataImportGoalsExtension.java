/*
 * Plugs data import goals into the Live extension engine under the type name
 * "wells-data-import-goals", as a UI extension in the customization area. The engine turns each
 * extension's JSON text into a DataImportGoalsExtensionConfig through parseConfig. register then
 * wraps the config's create call in SafeElement, so the goal lands in the shared
 * DataImportGoalsStore under the prefixed Live and qualifier. test defers entirely to the config.
 */
package net.elsaza.liverig.plugin.wells.data_import_goals;

import java.util.Set;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionArea;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SafeElement;
import com.google.common.collect.Sets;

public class DataImportGoalsExtension implements ExtensionType<DataImportGoalsExtensionConfig> {
    private final Live live;
    private final DataImportGoalsStore dataImportGoalsStore;

    public DataImportGoalsExtension(Live live, DataImportGoalsStore dataImportGoalsStore) {
        this.live = live;
        this.dataImportGoalsStore = dataImportGoalsStore;
    }

    @Override
    public String typename() {
        return "wells-data-import-goals";
    }

    @Override
    public Set<ExtensionRole> roles() {
        // Returns a fresh mutable set on each call, holding only the UI role.
        return Sets.newHashSet(ExtensionRole.UI);
    }

    @Override
    public ExtensionArea area() {
        return ExtensionArea.CUSTOMIZATION;
    }

    @Override
    public ElementHandle register(ExtensionQualifier extensionQualifier, DataImportGoalsExtensionConfig dataImportGoalsExtensionConfig) throws Exception {
        return SafeElement.create(live, extensionQualifier, (prefixed, qual) -> dataImportGoalsExtensionConfig.create(prefixed, qual, dataImportGoalsStore));
    }

    @Override
    public ElementState test(ExtensionQualifier extensionQualifier, DataImportGoalsExtensionConfig dataImportGoalsExtensionConfig) throws Exception {
        return dataImportGoalsExtensionConfig.test();
    }

    @Override
    public DataImportGoalsExtensionConfig parseConfig(String config) throws Exception {
        return parseConfigStr(config);
    }

    /**
     * Static so config text can be parsed without an extension instance; parseConfig delegates
     * here.
     */
    public static DataImportGoalsExtensionConfig parseConfigStr(String config) throws Exception {
        return LiveJson.fromJson(config, DataImportGoalsExtensionConfig.class);
    }
}
