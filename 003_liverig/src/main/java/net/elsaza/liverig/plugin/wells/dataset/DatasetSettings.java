/*
 * Mutable settings of one dataset without its rows: identity, well, data and index types, rig,
 * date format and time zone offset, curve definitions, the import goal qualifier and the author.
 * DatasetDTO copies these to and from its own string-typed fields, and DatasetResource returns
 * lists of them directly.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.List;

import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.data.WellIndexType;

@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
public class DatasetSettings {
    private String id;
    private String name;
    // Defaults to false when never set.
    private boolean active;
    private String wellId;
    private WellDataType wellDataType;
    private WellIndexType wellIndexType;
    private String rigName;
    private String dateFormat;
    private String tzOffset;
    private List<CurveInfo> curves;
    private String importGoalQualifier;
    private UserDTO author;

    // Leaves every reference field null; DatasetDTO's constructor checks the two enum fields for
    // null before converting them.
    public DatasetSettings() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getWellId() {
        return wellId;
    }

    public void setWellId(String wellId) {
        this.wellId = wellId;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTzOffset() {
        return tzOffset;
    }

    public void setTzOffset(String tzOffset) {
        this.tzOffset = tzOffset;
    }

    public WellDataType getWellDataType() {
        return wellDataType;
    }

    public WellIndexType getWellIndexType() {
        return wellIndexType;
    }

    public void setWellIndexType(WellIndexType wellIndexType) {
        this.wellIndexType = wellIndexType;
    }

    public void setWellDataType(WellDataType wellDataType) {
        this.wellDataType = wellDataType;
    }

    public List<CurveInfo> getCurves() {
        return curves;
    }

    // Stores the given list itself, so later changes to it show through getCurves.
    public void setCurves(List<CurveInfo> curves) {
        this.curves = curves;
    }

    // DatasetDTO calls these accessors under these exact names, so renaming them needs matching
    // changes there.
    public void setimportGoalQualifier(String importGoalQualifier) {
        this.importGoalQualifier = importGoalQualifier;
    }

    public String getimportGoalQualifier() {
        return this.importGoalQualifier;
    }

    public String getRigName() {
        return rigName;
    }

    public void setRigName(String rigName) {
        this.rigName = rigName;
    }

    public UserDTO getAuthor() {
        return author;
    }

    public void setAuthor(UserDTO author) {
        this.author = author;
    }
}
