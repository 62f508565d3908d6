/*
 * Pairs a dataset id with its rows, each row a list of values; DatasetDTO builds it from its own
 * id and data.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class DatasetData {
    private List<List<Object>> data;
    private String datasetId;

    public DatasetData(String datasetId, List<List<Object>> data) {
        this.datasetId = datasetId;
        this.data = data;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public List<List<Object>> getData() {
        return data;
    }

    /**
     * The only setter, so the id can be assigned after construction while the rows reference has
     * none.
     */
    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }
}
