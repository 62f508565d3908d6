/*
 * Processor for planning data that passes its arguments straight to StaticDataProcessor in the
 * same order and adds no behaviour. Its datasets are stored and read like any other static
 * dataset.
 */
package net.elsaza.liverig.plugin.wells.data.processors;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.wells.data.DataEventExtractor;
import net.elsaza.liverig.plugin.wells.dataset.DatasetDataService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.well.WellService;

public class PlanningDataProcessor extends StaticDataProcessor {
    public PlanningDataProcessor(Live live, DatasetSettingsService datasetSettingsService, DatasetDataService datasetDataService, WellService wellService, DataEventExtractor extractor) {
        super(live, datasetSettingsService, datasetDataService, wellService, extractor);
    }
}
