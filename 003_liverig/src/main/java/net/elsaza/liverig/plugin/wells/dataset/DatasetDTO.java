/*
 * Carries a dataset across the web boundary: its settings with the two enum types flattened to
 * their names, its rows, its status, an event type and the author. The constructors build it from
 * DatasetSettings and DatasetData, and getDatasetSettings and getDatasetData split it back apart
 * for storage.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.List;
import java.util.Locale;

import net.elsaza.live.UserDef;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.data.WellIndexType;
import net.elsaza.liverig.plugin.wells.data.processors.DatasetStatus;
import net.elsaza.liverig.plugin.wells.web.DtoType;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class DatasetDTO {
    private DatasetStatus status;
    private String id;
    private String name;
    private boolean active;
    private String wellId;
    private String wellDataType;
    private String wellIndexType;
    private String rigName;
    private String dateFormat;
    private String tzOffset;
    private List<CurveInfo> curves;
    private List<List<Object>> data;
    private String importGoalQualifier;
    private String eventType;
    private UserDTO author;

    // Passes a null type, which is not REFERENCE, so the rows are included.
    public DatasetDTO(DatasetSettings datasetSettings, DatasetData data, DatasetStatus status, String eventType) {
        this(datasetSettings, data, status, eventType, null);
    }

    public DatasetDTO(DatasetSettings datasetSettings, DatasetData data, DatasetStatus status, String eventType, DtoType type) {
        this.id = datasetSettings.getId();
        this.wellId = datasetSettings.getWellId();
        this.name = datasetSettings.getName();
        this.active = datasetSettings.isActive();

        WellDataType wellDataType = datasetSettings.getWellDataType();
        if (wellDataType != null) {
            // Stores the enum constant's name so getDatasetSettings can turn it back with valueOf.
            this.wellDataType = wellDataType.name();
        }

        WellIndexType wellIndexType = datasetSettings.getWellIndexType();
        if (wellIndexType != null) {
            this.wellIndexType = wellIndexType.name();
        }
        this.dateFormat = datasetSettings.getDateFormat();
        this.tzOffset = datasetSettings.getTzOffset();
        this.curves = datasetSettings.getCurves();
        // A REFERENCE copy leaves data null and carries only settings, status and event type; any
        // other type, including null, copies the rows.
        if (!DtoType.REFERENCE.equals(type))
            this.data = data.getData();
        this.status = status;
        this.rigName = datasetSettings.getRigName();
        this.importGoalQualifier = datasetSettings.getimportGoalQualifier();
        this.eventType = eventType;
        this.author = datasetSettings.getAuthor();
    }

    // Status, event type and rows are not part of the result.
    public DatasetSettings getDatasetSettings() throws Exception {
        DatasetSettings datasetSettings = new DatasetSettings();
        datasetSettings.setId(this.id);
        datasetSettings.setWellId(this.wellId);
        datasetSettings.setName(this.name);
        datasetSettings.setActive(this.active);

        // Uppercasing with Locale.ROOT maps lower-case input to the constant name regardless of
        // the server locale; null or empty leaves the setting unset, and a name with no matching
        // constant makes valueOf throw IllegalArgumentException.
        if (!Strings.isNullOrEmpty(this.wellDataType)) {
            datasetSettings.setWellDataType(WellDataType.valueOf(this.wellDataType.toUpperCase(Locale.ROOT))); // TODO VALIDACAO
        }

        if (!Strings.isNullOrEmpty(this.wellIndexType)) {
            datasetSettings.setWellIndexType(WellIndexType.valueOf(this.wellIndexType.toUpperCase(Locale.ROOT))); // TODO VALIDACAO
        }

        datasetSettings.setDateFormat(this.dateFormat);
        datasetSettings.setTzOffset(this.tzOffset);
        datasetSettings.setCurves(this.curves);
        datasetSettings.setimportGoalQualifier(importGoalQualifier);
        datasetSettings.setRigName(this.rigName);
        datasetSettings.setAuthor(this.author);

        return datasetSettings;
    }

    public DatasetData getDatasetData() {
        // Pairs the rows, which are null for a REFERENCE copy, with this DTO's id.
        return new DatasetData(this.getId(), this.data);
    }

    public String getId() {
        return id;
    }

    public String getImportGoalQualifier() {
        return importGoalQualifier;
    }

    public DatasetStatus getStatus() {
        return status;
    }

    public void setAuthor(UserDef user) {
        // Replaces any author taken from the settings with one built from the given user.
        this.author = new UserDTO(user);
    }

    public String getEventType() {
        return eventType;
    }
}
