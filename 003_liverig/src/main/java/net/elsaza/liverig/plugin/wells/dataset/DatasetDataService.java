/*
 * Writes and reads the event rows of a dataset in event storage. add tags each incoming map with
 * its event type, source, dataset id and item position and hands it to the EventLobby. get and
 * delete find those rows again by matching the __datasetId property, with get delegating the
 * grouped iteration to DatasetIteratorFactory.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.List;
import java.util.Map;

import net.elsaza.live.Event;
import net.elsaza.live.EventLobby;
import net.elsaza.live.EventMap;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.StorageQuery;
import net.elsaza.liverig.plugin.wells.data.WellIndexType;
import net.elsaza.liverig.plugin.wells.utils.CloseableIterator;
import net.elsaza.pipes.MapPropertySource;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.filters.TermFilter;

public class DatasetDataService {

    /**
     * Property name stamped on every event by add and matched by both queries, so rows stored
     * under an old name would no longer match after a change.
     */
    public static final String DATASET_ID = "__datasetId";
    private final EventLobby lobby;
    private final MainStorageProvider mainStorage;
    private final DatasetIteratorFactory datasetIteratorFactory;

    public DatasetDataService(EventLobby lobby, MainStorageProvider mainStorage, DatasetIteratorFactory datasetIteratorFactory) {
        this.lobby = lobby;
        this.mainStorage = mainStorage;
        this.datasetIteratorFactory = datasetIteratorFactory;
    }

    public CloseableIterator<List<Event>> get(String eventType, String id, WellIndexType wellIndexType, String withTimestamp) throws Exception {
        // The index mnemonic is the property the iterator groups rows by: DEPTH uses depth_value,
        // and any other value, including null, uses adjusted_index_timestamp.
        String indexMnemonic = "adjusted_index_timestamp";
        if (wellIndexType == WellIndexType.DEPTH)
            indexMnemonic = "depth_value";

        return this.datasetIteratorFactory.get(this.buildGetQuery(eventType, id, withTimestamp), indexMnemonic);
    }

    public void add(String eventType, String src, List<Map<String, Object>> events, String datasetId, int position) {
        for (Map<String, Object> eventData : events) {
            EventMap data = new EventMap(eventData);
            data.put("__type", eventType);
            data.put("__src", src);
            data.put(DatasetDataService.DATASET_ID, datasetId);
            // Every event of one call gets the same position value.
            data.put("__itemPosition", position);
            lobby.enter(eventType, src, new Event(data));
        }
    }

    private StorageQuery buildGetQuery(String eventType, String id, String withTimestamp) throws PipeException {
        return new StorageQuery(eventType)
                .withTimestamp(withTimestamp)
                .withWhere(TermFilter.literal(new MapPropertySource().property(DATASET_ID), id));
    }

    private StorageQuery buildDeleteQuery(String eventType, String id) throws PipeException {
        return new StorageQuery(eventType)
                .withWhere(TermFilter.literal(new MapPropertySource().property(DATASET_ID), id));
    }

    public void delete(String eventType, String id) throws Exception {
        // Deletes over the same time span the iterator queries, 0 to Long.MAX_VALUE - 1, so
        // deletes cover what reads return.
        this.mainStorage.delete(this.buildDeleteQuery(eventType, id), 0L, Long.MAX_VALUE - 1);
    }
}
