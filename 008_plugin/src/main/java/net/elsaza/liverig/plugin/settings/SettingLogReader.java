/*
 * Queries the setting-log entries recorded for one settings node through the entity context. There
 * are three queries: the node and everything below it (paged), the node's own level only, and a
 * single entry by id whose setting id starts with the node path. The two listing queries flush the
 * node first and return entries newest first.
 */
package net.elsaza.liverig.plugin.settings;

import java.util.stream.Stream;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.EntityContext;
import net.elsaza.live.EntityList;
import net.elsaza.live.InnerSpecification;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.model.SettingLog;
import net.elsaza.live.queries.AllSettingLogs;
import net.elsaza.live.util.PathUtils;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingLogReader {

    /**
     * The node path is read once at construction and used as the prefix in every query.
     */
    private final String settingsPathId;

    private final EntityContext context;

    private final SettingsNode settingsNode;

    public SettingLogReader(@NotNull EntityContext entityContext, @NotNull SettingsNode settingsNode) {
        this.context = entityContext;
        this.settingsPathId = settingsNode.path();
        this.settingsNode = settingsNode;
    }

    private void flush() {
        settingsNode.flush();
    }

    @NotNull
    public Stream<SettingLog> loggedSettingsPrefix(@Nullable Integer page, @Nullable Integer pageSize) {
        // Flushing first ensures that pending writes to the node are stored before the logs are
        // read.
        flush();

        int startingLevel = PathUtils.level(settingsPathId);

        // Levels from the node's own level up to `Integer.MAX_VALUE` match the node and all of its
        // descendants.
        CriteriaSpecificationBase<SettingLog> spec = new AllSettingLogs()
                .byIdPrefixAndLevel(settingsPathId, startingLevel, Integer.MAX_VALUE)
                .orderByDescending("dateCreated");

        // If only the page size is given, the page defaults to 0; if only the page is given, just
        // the page is set; if neither is given, every matching log is returned.
        if(pageSize != null) {
            spec = spec.pageSize(pageSize).page(page == null ? 0 : page);
        } else if (page != null) {
            spec = spec.page(page);
        }

        return context.find(spec).stream();
    }

    @NotNull
    public Stream<SettingLog> loggedSettingsExact() {
        flush();

        int level = PathUtils.level(settingsPathId);

        // Using the same level as both minimum and maximum restricts matches to entries at the
        // node's own level.
        EntityList<SettingLog> settingLogs = context.find(new AllSettingLogs()
                .byIdPrefixAndLevel(settingsPathId, level, level)
                .orderByDescending("dateCreated"));

        return settingLogs.stream();
    }

    @Nullable
    public <T> T loggedSettingsById(Integer id, Class<T> cls) {
        // A `START` match lets the id select a log for this node or any path that begins with the
        // node path.
        InnerSpecification<SettingLog> spec = new InnerSpecification<SettingLog>(SettingLog.class)
                .where(new Conjunction()
                        .add(Restrictions.like("settingId", this.settingsPathId, MatchMode.START))
                        .add(Restrictions.eq("id", id)));

        SettingLog settingLog = (SettingLog) context.findOneOf(new CriteriaSpecificationBase<>(spec));
        // The log's new value is parsed from JSON into `cls`; null is returned when no log
        // matches.
        return settingLog != null ? (T) LiveJson.fromJson(settingLog.getNewValue(), cls) : null;
    }
}
