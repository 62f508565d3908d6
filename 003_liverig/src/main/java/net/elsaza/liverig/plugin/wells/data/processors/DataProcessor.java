/*
 * Contract for turning dataset settings and rows into stored data and back. start returns a
 * TaskHandle for the activated dataset, and every operation may throw a checked exception.
 */
package net.elsaza.liverig.plugin.wells.data.processors;

import net.elsaza.liverig.plugin.wells.data.TaskHandle;
import net.elsaza.liverig.plugin.wells.dataset.DatasetData;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettings;

public interface DataProcessor {
    void save(DatasetSettings datasetSettings, DatasetData datasetData) throws Exception;

    void delete(DatasetSettings settings) throws Exception;

    TaskHandle start(DatasetSettings datasetSettings) throws Exception;

    DatasetData get(DatasetSettings datasetSettings) throws Exception;
}
