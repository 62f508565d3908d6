/*
 * Transfer object for a well that carries its AUTO-level state and, unless the DtoType is
 * REFERENCE, a DTO for each dataset the well lists. The constructor reads data from the well and
 * the services. retrieve and updateAsset work in the other direction: they load or create a Well
 * and copy the DTO's fields onto it, including the dataset ids.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetData;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.plugin.wells.data.DatasetException;
import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.data.processors.DatasetStatus;
import net.elsaza.liverig.plugin.wells.dataset.DatasetDTO;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettings;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetStore;
import net.elsaza.liverig.plugin.wells.web.DtoType;

import org.jetbrains.annotations.NotNull;

public class WellData extends AssetData {

    /**
     * Stays null for REFERENCE DTOs, and updateAsset then leaves the well's dataset ids untouched.
     * An empty set instead clears them.
     */
    private Set<DatasetDTO> datasets;

    public WellData(Well well, AssetStateService stateService, DatasetSettingsService datasetSettingsService, DatasetStore datasetStore, @NotNull DtoType type) {
        super(well);
        // With a null state service, no state is fetched.
        if (stateService != null) {
            fetchState(stateService, well.getId());
        }
        if (!DtoType.REFERENCE.equals(type)) {
            datasets = new LinkedHashSet<>();
            // Dataset ids with no settings are skipped, so this set can be shorter than the well's
            // id list. Entries follow the well's id order.
            for (String id : well.getDatasetIds()) {
                DatasetSettings datasetSettings = datasetSettingsService.get(id);
                if (datasetSettings != null) {
                    DatasetStatus datasetStatus = datasetStore.status(datasetSettings);
                    WellDataType wellDataType = datasetSettings.getWellDataType();
                    String eventType = null;
                    // If the event type cannot be resolved, eventType stays null and the dataset
                    // is still listed.
                    try {
                        eventType = datasetSettingsService.eventType(id, wellDataType, well, datasetSettings.getRigName());
                    } catch (DatasetException e) {
                        //not interested on this information for the well DTO, ignore it
                    }
                    datasets.add(new DatasetDTO(datasetSettings, null, datasetStatus, eventType, DtoType.REFERENCE));
                }
            }
        }
    }

    private void fetchState(AssetStateService stateService, String wellId) {
        // Replaces the inherited state map with one holding only each state name's AUTO-level
        // entry. A name with no AUTO entry maps to null.
        state = new HashMap<>();
        Map<String, EnumMap<StateEntry.Level, StateEntry>> listState = stateService.listState(wellId);
        for (Map.Entry<String, EnumMap<StateEntry.Level, StateEntry>> stateEntry : listState.entrySet()) {
            state.put(stateEntry.getKey(), stateEntry.getValue().get(StateEntry.Level.AUTO));
        }
    }

    /**
     * A null id creates a new Well, and an unknown id throws NOT_FOUND. In either case the DTO's
     * fields are then copied onto the well.
     */
    Well retrieve(AssetTypeService wellTypeService, String id) {
        Well well;
        if (id == null) {
            well = new Well();
        } else {
            well = (Well) wellTypeService.get(id);
        }
        if (well == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        updateAsset(well);
        return well;
    }

    @Override
    public void updateAsset(Asset asset) {
        // Casts so that the Asset overload delegates to the Well version; a non-Well asset throws
        // ClassCastException.
        updateAsset((Well) asset);
    }

    public void updateAsset(Well well) {
        super.updateAsset(well);

        // Replaces rather than merges: the existing dataset ids are cleared, then the ids of
        // non-null DTOs with non-null ids are added in set order.
        if (datasets != null) {
            well.removeDatasets();
            well.addDatasets(datasets.stream().filter(dataset ->
                    dataset != null && dataset.getId() != null
            ).map(DatasetDTO::getId)
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }
    }

    public Set<DatasetDTO> getDatasets() {
        return datasets;
    }

    public void setDatasets(Set<DatasetDTO> datasets) {
        this.datasets = datasets;
    }
}
