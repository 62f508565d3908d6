/*
 * Starts every active dataset listed by the store, each inside its own transaction from the entity
 * context. A failure on one dataset is logged with its name and id, and the loop goes on, so one
 * bad dataset does not stop the others. Inactive datasets are skipped without logging.
 */
package net.elsaza.liverig.plugin.wells.data;

import net.elsaza.live.EntityContext;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettings;
import net.elsaza.liverig.plugin.wells.dataset.DatasetStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetsInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetsInitializer.class);

    private final DatasetStore datasetStore;
    private final EntityContext entityContext;

    public DatasetsInitializer(DatasetStore datasetStore, EntityContext entityContext) {
        this.datasetStore = datasetStore;
        this.entityContext = entityContext;
    }

    public void initialize() {
        for (DatasetSettings datasetSettings : datasetStore.listSettings()) {
            if (datasetSettings.isActive()) {
                try {
                    // The ternary always yields "active" here, because this branch is entered only
                    // for active settings.
                    LOGGER.warn("Will init dataset " + datasetSettings.getId() + " - " + (datasetSettings.isActive() ? "active" : "ERROR"));
                    entityContext.inTransaction(() -> {
                        datasetStore.start(datasetSettings);
                        return null;
                    });
                } catch (Exception e) {
                    LOGGER.error("Error starting dataset + " + datasetSettings.getName() + " (id: " +
                            datasetSettings.getId() + ")", e);
                }
            }
        }
    }
}
