/*
 * Processor for execution data that adds no behaviour. It only reorders its constructor arguments
 * for StaticDataProcessor, so saving, reading, starting and deleting work as for planning data.
 */
package net.elsaza.liverig.plugin.wells.data.processors;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.wells.data.DataEventExtractor;
import net.elsaza.liverig.plugin.wells.dataset.DatasetDataService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.well.WellService;

public class ExecutionDataProcessor extends StaticDataProcessor {
    public ExecutionDataProcessor(Live live, DatasetSettingsService datasetSettingsService, DataEventExtractor extractor, DatasetDataService datasetDataService, WellService wellService) {
        super(live, datasetSettingsService, datasetDataService, wellService, extractor);
    }
}
