/*
 * Wires one shared DataImportGoalsStore into both the extension type that fills it and the web
 * service at /data_import_goals that lists it.
 */
package net.elsaza.liverig.plugin.wells.data_import_goals;

import net.elsaza.live.Live;

public class Main {
    public void start(Live live) throws Exception {

        DataImportGoalsStore store = new DataImportGoalsStore();
        live.engine().addExtensionType(new DataImportGoalsExtension(live, store));
        live.web().addService("/data_import_goals", new DataImportGoalsService(store));
    }
}
