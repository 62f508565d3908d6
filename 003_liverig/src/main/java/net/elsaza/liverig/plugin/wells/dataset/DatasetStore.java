/*
 * Coordinates three things per dataset: persisted settings, the data held by a type-specific
 * DataProcessor, and a running task. update replaces settings and data, restarts the task when the
 * dataset is active, and on failure restores the previous settings, data and task, or removes a
 * newly created entry. Running task handles live in a map keyed by dataset id; start, stop and
 * status are synchronized on the store. get combines settings, processor data, current task status
 * and the derived event type into one DTO.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.data.TaskHandle;
import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.data.processors.DataProcessService;
import net.elsaza.liverig.plugin.wells.data.processors.DataProcessor;
import net.elsaza.liverig.plugin.wells.data.processors.DatasetStatus;
import net.elsaza.liverig.plugin.wells.well.WellService;

public class DatasetStore {

    private final DataProcessService processService;
    /**
     * Maps dataset id to its running task; start stores the handle here, and stop removes and
     * closes it.
     */
    private final Map<String, TaskHandle> tasks = Collections.synchronizedMap(new HashMap<>());
    private final DatasetSettingsService datasetSettingsService;
    private final WellService wellService;
    private final Live.Auth auth;


    public DatasetStore(DataProcessService processService, DatasetSettingsService datasetSettingsService, WellService wellService, Live.Auth auth){
        this.processService = processService;
        this.datasetSettingsService  = datasetSettingsService;
        this.wellService = wellService;
        this.auth = auth;
    }

    public List<DatasetSettings> listSettings(){
        return datasetSettingsService.list();
    }

    /**
     * A null id means create; a non-null id means replace the existing dataset, which must exist.
     */
    public DatasetDTO update(String id, DatasetDTO dataset) throws Exception{
        Boolean isUpdating = id != null;

        DatasetSettings datasetSettings = dataset.getDatasetSettings();
        DatasetSettings oldDatasetSettings = isUpdating ? datasetSettingsService.get(id) : null;
        DatasetData oldDatasetData = null;
        DatasetData datasetData = dataset.getDatasetData();

        // The author is set only when the incoming data carries no dataset id and a logged-in user
        // with a user record is available.
        if(datasetData.getDatasetId() == null) {
            LoggedUser loggedUser = auth.getLoggedUser();
            if ((loggedUser != null) && (loggedUser.getUser() != null))
                datasetSettings.setAuthor(new UserDTO(loggedUser.getUser()));
        }

        // For an update, the old data is read before the old task is stopped and the old data
        // deleted, so the catch block can restore it.
        if(isUpdating) {
            if (oldDatasetSettings == null)
                throw new IllegalArgumentException("No dataset settings for id " + id);
            datasetSettings.setId(id);
            DataProcessor processor = processService.newProcessor(oldDatasetSettings.getWellDataType());
            oldDatasetData = processor.get(oldDatasetSettings);
            stop(oldDatasetSettings);
            processor.delete(oldDatasetSettings);
        }

        // On create the id is still null here, so this stop returns without doing anything.
        stop(datasetSettings);

        try {
            String datasetId = datasetSettingsService.save(datasetSettings);

            DataProcessor processor =  processService.newProcessor(datasetSettings.getWellDataType());
            if (processor != null)
                processor.save(datasetSettings, datasetData);

            if (datasetSettings.isActive())
                start(datasetSettings);

            return get(datasetId);
        } catch(Exception e){
            stop(datasetSettings);
            if(isUpdating) {
                datasetSettingsService.save(oldDatasetSettings);
                DataProcessor oldProcessor = processService.newProcessor(oldDatasetSettings.getWellDataType());
                if (oldDatasetData != null)
                    oldProcessor.save(oldDatasetSettings, oldDatasetData);
                if (oldDatasetSettings.isActive())
                    start(oldDatasetSettings);
            }
            else
                datasetSettingsService.delete(datasetSettings.getId());
            // The original failure is rethrown after the rollback.
            throw e;
        }
    }

    /**
     * put replaces any handle already stored under the same id without closing it, which is why
     * update stops the dataset before starting it.
     */
    synchronized public void start(DatasetSettings datasetSettings) throws Exception {
        if(datasetSettings == null || Strings.isNullOrEmpty(datasetSettings.getId())) return;

        DataProcessor processor = processService.newProcessor(datasetSettings.getWellDataType());
        tasks.put(datasetSettings.getId(), processor.start(datasetSettings));
    }

    synchronized public void stop(DatasetSettings datasetSettings) throws Exception {
        if(datasetSettings == null || Strings.isNullOrEmpty(datasetSettings.getId())) return;

        TaskHandle handle = tasks.remove(datasetSettings.getId());
        if (handle != null) handle.close();
    }

    /**
     * Returns null when the settings have no id or no task is running for that id.
     */
    synchronized public DatasetStatus status(DatasetSettings datasetSettings) {
        if(datasetSettings == null || Strings.isNullOrEmpty(datasetSettings.getId())) return null;

        TaskHandle handle = tasks.get(datasetSettings.getId());
        if(handle == null) return null;
        return handle.status();
    }

    /**
     * Removes only the data held by the processor; the settings and any running task are left as
     * they are.
     */
    public void delete(String id) throws Exception {
        DatasetSettings datasetSettings = datasetSettingsService.get(id);
        if(datasetSettings == null || Strings.isNullOrEmpty(datasetSettings.getId())) return;

        DataProcessor processor = processService.newProcessor(datasetSettings.getWellDataType());
        processor.delete(datasetSettings);
    }

    /**
     * Returns null when no settings exist for the id. The settings' rig name is passed as the
     * asset qualifier, so for execution data the well's rig name is used only when that rig name
     * is empty. A missing rig name for execution data makes this throw DatasetException.
     */
    public DatasetDTO get(String id) throws Exception{
        DatasetSettings datasetSettings = datasetSettingsService.get(id);
        if(datasetSettings == null || Strings.isNullOrEmpty(datasetSettings.getId())) return null;

        WellDataType wellDataType = datasetSettings.getWellDataType();
        DataProcessor processor = processService.newProcessor(wellDataType);
        DatasetData datasetData = processor.get(datasetSettings);
        DatasetStatus datasetStatus = status(datasetSettings);
        return new DatasetDTO(datasetSettings, datasetData, datasetStatus, datasetSettingsService.eventType(id, wellDataType, wellService.get(datasetSettings.getWellId()), datasetSettings.getRigName()));
    }
}
