/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: one logged change of
 * a setting: the node path and its new JSON value.
 */
package net.elsaza.live.model;

public class SettingLog {
    private final Integer id;
    private final Long dateCreated;
    private final String settingId;
    private final User author;
    private final String newValue;

    public SettingLog(Integer id, Long dateCreated, String settingId, User author, String newValue) {
        this.id = id;
        this.dateCreated = dateCreated;
        this.settingId = settingId;
        this.author = author;
        this.newValue = newValue;
    }

    public Integer getId() {
        return id;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    public String getSettingId() {
        return settingId;
    }

    public User getAuthor() {
        return author;
    }

    public String getNewValue() {
        return newValue;
    }
}
