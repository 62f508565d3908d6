/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: logged setting
 * changes.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.model.SettingLog;
import net.elsaza.live.util.PathUtils;

public class AllSettingLogs extends CriteriaSpecificationBase<SettingLog> {
    public AllSettingLogs() {
        super(SettingLog.class);
    }

    /**
     * Logs of the node at prefix and of the nodes below it, whose path level lies in
     * [minLevel, maxLevel].
     */
    public CriteriaSpecificationBase<SettingLog> byIdPrefixAndLevel(String prefix, int minLevel, int maxLevel) {
        return where(entity -> {
            String id = entity.getSettingId();
            if (!id.equals(prefix) && !id.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"))
                return false;
            int level = PathUtils.level(id);
            return level >= minLevel && level <= maxLevel;
        });
    }
}
