/*
 * Stores a dataset's rows as events under an event type computed by DatasetSettingsService, and
 * reads them back. save replaces the dataset: it deletes the old events, then passes each row
 * through DataEventExtractor and adds the events with a running row position. get reads stored
 * events in batches from DatasetDataService and rebuilds the rows with the extractor. delete
 * removes the settings and then the events. start only registers indexes on the dataset id and row
 * position and returns a handle with a fresh status. Each method derives the event type from the
 * settings' id, data type, well and rig name.
 */
package net.elsaza.liverig.plugin.wells.data.processors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.elsaza.live.Event;
import net.elsaza.live.IndexDef;
import net.elsaza.live.Live;
import com.google.common.collect.ImmutableList;
import net.elsaza.liverig.plugin.wells.data.DataEventExtractor;
import net.elsaza.liverig.plugin.wells.data.DatasetException;
import net.elsaza.liverig.plugin.wells.data.TaskHandle;
import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.dataset.DatasetData;
import net.elsaza.liverig.plugin.wells.dataset.DatasetDataService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettings;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.utils.CloseableIterator;
import net.elsaza.liverig.plugin.wells.well.Well;
import net.elsaza.liverig.plugin.wells.well.WellService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticDataProcessor implements DataProcessor {

    private final Live live;
    private final DatasetSettingsService datasetSettingsService;
    private final DatasetDataService datasetDataService;
    protected final WellService wellService;
    protected final DataEventExtractor extractor;

    /**
     * Name of the row-number field. It matches the key DataEventExtractor groups by, and start
     * indexes it.
     */
    public static final String ITEM_POSITION = "__itemPosition";

    private static final Logger LOGGER = LoggerFactory.getLogger(StaticDataProcessor.class);

    StaticDataProcessor(Live live, DatasetSettingsService datasetSettingsService, DatasetDataService datasetDataService, WellService wellService, DataEventExtractor extractor) {
        this.live = live;
        this.datasetSettingsService = datasetSettingsService;
        this.datasetDataService = datasetDataService;
        this.wellService = wellService;
        this.extractor = extractor;
    }

    @Override
    public void save(DatasetSettings datasetSettings, DatasetData datasetData) throws Exception {
        // Null inputs fail before any stored data is touched.
        if (datasetSettings == null || datasetData == null) {
            throw new Exception("Invalid data");
        }

        String datasetId = datasetSettings.getId();
        String wellId = datasetSettings.getWellId();

        String eventType = datasetSettingsService.eventType(datasetId, datasetSettings.getWellDataType(),
                wellService.get(wellId), datasetSettings.getRigName());
        // The well lookup also supplies the name stamped on every event; a null well or null name
        // aborts with DatasetException.
        Well well = wellService.get(wellId);
        String wellName = null;
        if (well != null) {
            wellName = well.getName();
        }
        if (wellName == null) {
            throw new DatasetException("Well name not found");
        }
        // Old events go only once the well name is known, so a missing well keeps the dataset.
        datasetDataService.delete(eventType, datasetId);
        // Positions count rows from 0 in getData order, so three rows are stored with positions 0,
        // 1 and 2.
        int position = 0;
        for (List<Object> line : datasetData.getData()) {
            // skipRealtime true marks every saved event with __skiprealtime. An exception from
            // extract stops the loop after the old events were deleted and the earlier rows added.
            List<Map<String, Object>> events = extractor.extract(line, datasetSettings, wellName, true);
            datasetDataService.add(eventType, String.format((Locale) null, "dataset_%s", datasetId),
                    events, datasetId, position++);
        }
    }

    @Override
    public TaskHandle start(DatasetSettings datasetSettings) {
        // An index registration failure is logged at info and swallowed, so start returns a handle
        // regardless.
        try {
            createIndexes(datasetSettings);
        } catch (Exception e) {
            LOGGER.info("Error creating indexes", e);
        }
        // Each call gets its own new status object.
        return new MyTaskHandle(new DatasetStatus());
    }

    @Override
    public DatasetData get(DatasetSettings datasetSettings) throws Exception {

        String datasetId = datasetSettings.getId();
        WellDataType wellDataType = datasetSettings.getWellDataType();
        String wellId = datasetSettings.getWellId();
        String eventType = datasetSettingsService.eventType(datasetId, wellDataType,
                wellService.get(wellId), datasetSettings.getRigName());

        List<List<Object>> list = new ArrayList<>();
        // Any failure while reading is logged and rethrown, so no partial rows are returned.
        try (CloseableIterator<List<Event>> it = datasetDataService.get(eventType, datasetId, datasetSettings.getWellIndexType(), ITEM_POSITION)) {
            while (it.hasNext()) {
                // One batch from the iterator can yield several rows, which are appended in the
                // order the batches arrive.
                list.addAll(extractor.asDatasetData(datasetSettings, it.next()));
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to retrieve static data", e);
            throw e;
        }

        return new DatasetData(datasetId, list);
    }

    @Override
    public void delete(DatasetSettings datasetSettings) throws Exception {

        String datasetId = datasetSettings.getId();
        String wellId = datasetSettings.getWellId();
        // Settings are deleted before the events. The event type is still computed from the passed
        // settings object, and if event deletion throws, the settings are already gone.
        datasetSettingsService.delete(datasetId);
        String eventType = datasetSettingsService.eventType(datasetId, datasetSettings.getWellDataType(),
                wellService.get(wellId), datasetSettings.getRigName());
        datasetDataService.delete(eventType, datasetId);
    }

    private void createIndexes(DatasetSettings datasetSettings) throws Exception {
        String datasetId = datasetSettings.getId();
        String wellId = datasetSettings.getWellId();
        String eventType = datasetSettingsService.eventType(datasetId, datasetSettings.getWellDataType(),
                wellService.get(wellId), datasetSettings.getRigName());

        live.index().registerIndex(new IndexDef(eventType, ImmutableList.of("__datasetId")).withSparse(true));
        live.index().registerIndex(new IndexDef(eventType, ImmutableList.of(ITEM_POSITION)).withSparse(true));
    }

    /**
     * Handle with nothing to release: close does nothing, and status returns the object given at
     * construction.
     */
    private static class MyTaskHandle implements TaskHandle {

        private final DatasetStatus status;

        MyTaskHandle(DatasetStatus status) {
            this.status = status;
        }

        @Override
        public void close() {
        }

        @Override
        public DatasetStatus status() {
            return status;
        }
    }
}
