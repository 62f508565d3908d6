/*
 * Stores dataset settings as child nodes of a "datasets" settings node, keyed by dataset id, and
 * hands out sequential ids from a separate counter node. Saving or deleting a dataset also adds or
 * removes its id on the well named by its wellId, when that well exists. eventType derives the
 * event type a dataset's data is published under, which depends on whether the dataset holds
 * planning or execution data.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.data.DatasetException;
import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.well.Well;
import net.elsaza.liverig.plugin.wells.well.WellService;
import net.elsaza.pipes.util.Escapes;

public class DatasetSettingsService {

    /**
     * The dataset id fills the %s; for example, id "7" becomes "dataset_7".
     */
    private static final String WELL_PLANNING_EVENT_TYPE = "dataset_%s";

    public static final String DATASETS_SETTINGS_ROOT = "datasets";
    public static final String NEXT_DATASET_ID = "nextDatasetId";

    private final WellService wells;

    private final SettingsNode datasetsRoot;
    /**
     * Holds the next id to hand out; only newDatasetId reads and advances it.
     */
    private final SettingsNode nextDatasetId;


    public DatasetSettingsService(SettingsRoot settings,
                                  WellService wells) {
        this.wells = wells;
        this.datasetsRoot = settings.home().cd(DATASETS_SETTINGS_ROOT);
        this.nextDatasetId = settings.home().cd(NEXT_DATASET_ID);
    }

    /**
     * Builds a new list with one entry per child of the datasets node, in the order children()
     * returns them.
     */
    public List<DatasetSettings> list() {
        List<DatasetSettings> senseiSettings = new ArrayList<>();
        for (SettingsNode child : datasetsRoot.children())
            senseiSettings.add(child.get(DatasetSettings.class));
        return senseiSettings;
    }

    public DatasetSettings get(String id) {
        if(id == null) return null;
        return datasetsRoot.cd(id).get(DatasetSettings.class);
    }

    /**
     * A missing id is assigned first, so the returned id is always the one the settings were
     * stored under. The well is looked up before the write and is updated only if it resolves, so
     * an unknown wellId still saves the settings.
     */
    public String save(DatasetSettings datasetSettings) throws Exception {
        if (datasetSettings.getId() == null)
            datasetSettings.setId(newDatasetId());

        Well well = this.wells.get(datasetSettings.getWellId());

        datasetsRoot.cd(datasetSettings.getId()).set(datasetSettings);

        if (well != null) {
            well.addDatasets(Collections.singletonList(datasetSettings.getId()));
            this.wells.save(well);
        }

        return datasetSettings.getId();
    }

    /**
     * The settings are read before the node is deleted, because the wellId is needed afterwards to
     * unlink the dataset from its well. The node is deleted even when no settings were stored
     * under the id.
     */
    public void delete(String id) throws Exception {
        DatasetSettings datasetSettings = get(id);
        datasetsRoot.cd(id).delete();
        if (datasetSettings == null) return;
        Well well = this.wells.get(datasetSettings.getWellId());
        if (well != null) {
            well.removeDataset(datasetSettings.getId());
            this.wells.save(well);
        }
    }

    /**
     * Synchronized so concurrent saves on this service never draw the same id. A stored value of
     * null or 0 counts as 1. For example, stored 5 returns "5" and stores 6, while an empty
     * counter returns "1" and stores 2.
     */
    private synchronized String newDatasetId() {
        Long id = nextDatasetId.get(Long.class);
        if (id == null || id == 0) id = 1L;
        nextDatasetId.set(id + 1);
        return id.toString();
    }

    public String eventType(String datasetId, WellDataType wellDataType, Well well) throws DatasetException {
        return eventType(datasetId, wellDataType ,well, null);
    }
    /**
     * PLANNING returns "dataset_<id>". EXECUTION returns the asset qualifier when it is non-empty
     * and otherwise the well's rig name, passed through safeIdentifier. It throws when neither
     * value is available. Any other data type returns null.
     */
    public String eventType(String datasetId, WellDataType wellDataType, Well well, String assetQualifier) throws DatasetException {
        if (WellDataType.PLANNING.equals(wellDataType))
            return String.format((Locale) null, WELL_PLANNING_EVENT_TYPE, datasetId);
        if (WellDataType.EXECUTION.equals(wellDataType))
            if(Strings.isNullOrEmpty(assetQualifier) && (well == null || well.getRigName() == null)) throw new DatasetException("Rig name not found");
            else
                return Escapes.safeIdentifier(Strings.isNullOrEmpty(assetQualifier) ? well.getRigName() : assetQualifier);
        return null;
    }
}
