/*
 * Carries one settings-change log entry: its id, author, creation time, setting path and new value
 * as a string. Entries can be built from raw fields, from the `SettingLog` model, or by copying
 * another entry with a replaced value. A null author stays null; any other `User` is reduced to
 * id, display name and superuser flag. `withoutNewValue` gives a copy without the value, for
 * listings that omit the data.
 */
package net.elsaza.liverig.plugin.settings;

import net.elsaza.live.model.SettingLog;
import net.elsaza.live.model.User;
import net.elsaza.liverig.plugin.data.UserData;

public class SettingLogData {

    private final Integer uid;

    private final UserData author;

    private final Long createdAt;

    private final String path;

    private final String newValue;

    public SettingLogData(
            Integer uid,
            Long createdAt,
            String path,
            UserData author,
            String newValue
    ) {
        this.uid = uid;
        this.author = author;
        this.createdAt = createdAt;
        this.path = path;
        this.newValue = newValue;
    }

    /**
     * Copies every field except the new value, which is replaced by the argument.
     */
    public SettingLogData(SettingLogData data, String newValue) {
        this(
                data.uid,
                data.createdAt,
                data.path,
                data.author,
                newValue
        );
    }

    /**
     * Plain copy, keeping the same new value.
     */
    public SettingLogData(SettingLogData data) {
        this(data, data.newValue);
    }

    /**
     * Maps the log's id to `uid`, its creation date to `createdAt` and its setting id to `path`.
     */
    public SettingLogData(SettingLog settingLog) {
        this(
                settingLog.getId(),
                settingLog.getDateCreated(),
                settingLog.getSettingId(),
                getUserData(settingLog.getAuthor()),
                settingLog.getNewValue()
        );
    }

    /**
     * The argument order differs from the first constructor: the author comes second and the
     * creation time third, and the author is a `User` converted here.
     */
    public SettingLogData(
            Integer uid,
            User author,
            Long createdAt,
            String path,
            String newValue
    ) {
        this.uid = uid;
        this.createdAt = createdAt;
        this.path = path;
        this.newValue = newValue;

        this.author = getUserData(author);
    }

    public Integer getUid() {
        return uid;
    }

    public UserData getAuthor() {
        return author;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getPath() {
        return path;
    }

    public String getNewValue() {
        return newValue;
    }

    private static UserData getUserData(User creator) {
        return creator == null ?
                null 
                :
                new UserData(creator.getId(), creator.getDisplayName(), creator.isSuperuser());
    }

    /**
     * Returns a copy with a null new value; this object is not changed.
     */
    public SettingLogData withoutNewValue() {
        return new SettingLogData(this, null);
    }
}
