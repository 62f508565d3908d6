/*
 * Factory that builds a DataProcessor for a well data type and hands it the shared Live, settings,
 * data, well and extractor services. Both current types get a StaticDataProcessor subclass with
 * the same dependencies, so they store and read data the same way. The subclasses differ only in
 * constructor argument order.
 */
package net.elsaza.liverig.plugin.wells.data.processors;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.wells.data.DataEventExtractor;
import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.dataset.DatasetDataService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.well.WellService;

public class DataProcessService {

    private final Live live;
    private DatasetSettingsService datasetSettingsService;
    private final DatasetDataService datasetDataService;
    private final WellService wells;
    private final DataEventExtractor extractor;

    public DataProcessService(Live live, DatasetSettingsService datasetSettingsService, DatasetDataService datasetDataService, WellService wells, DataEventExtractor extractor) {
        this.live = live;
        this.datasetSettingsService = datasetSettingsService;
        this.datasetDataService = datasetDataService;
        this.wells = wells;
        this.extractor = extractor;
    }

    /**
     * A null type matches neither branch and returns null, so callers must check the result.
     */
    public DataProcessor newProcessor(WellDataType type) {
        DataProcessor dataProcessor = null;
        if (WellDataType.PLANNING.equals(type))
            dataProcessor = new PlanningDataProcessor(live, datasetSettingsService, datasetDataService, wells, extractor);
        else if (WellDataType.EXECUTION.equals(type))
            dataProcessor = new ExecutionDataProcessor(live, datasetSettingsService, extractor, datasetDataService, wells);
        return dataProcessor;
    }
}
