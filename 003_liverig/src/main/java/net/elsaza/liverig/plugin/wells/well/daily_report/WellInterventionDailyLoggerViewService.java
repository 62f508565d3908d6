/*
 * Stores and reads daily intervention logs, one per well per calendar day, as events in the
 * "__interventionDailyLogs" stream of the Live engine. Saving first deletes every stored log that
 * falls on the same day in the caller's timezone, then enters a new event with a random uid
 * through the event lobby. Lookups run a synchronous pipes query that formats each event's date as
 * dd/MM/yyyy in the timezone and compares it with the requested date formatted the same way. They
 * filter by wellId first and fall back to the well's intervention relation ids only when that
 * finds nothing. Deletes go through a uid query on main storage.
 */
package net.elsaza.liverig.plugin.wells.well.daily_report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.IndexDef;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.util.SyncQuery;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetRelationService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.AssetViewException;
import net.elsaza.liverig.plugin.assets.InvalidViewDataException;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.MapUtils;
import net.elsaza.pipes.MapPropertySource;
import net.elsaza.pipes.PropertyGroup;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WellInterventionDailyLoggerViewService implements AssetTypeViewService<WellInterventionDailyLoggerView> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WellInterventionDailyLoggerViewService.class);

    /**
     * Used as the stream name for pipes queries and storage queries, and as the event type entered
     * into the lobby, so all three must agree.
     */
    public static final String INTERVENTION_DAILY_LOGS = "__interventionDailyLogs";

    private Live live;
    private final AssetService assetService;
    private final AssetRelationService assetRelationService;

    public WellInterventionDailyLoggerViewService(Live live, AssetService assetService,
                                                  AssetRelationService assetRelationService) throws Exception {
        this.live = live;
        this.assetService = assetService;
        this.assetRelationService = assetRelationService;

        // One index for date alone and one each for the two lookup filters paired with date; a
        // registration failure aborts construction of the service.
        live.index().registerIndex(new IndexDef(INTERVENTION_DAILY_LOGS, "date"));
        live.index().registerIndex(new IndexDef(INTERVENTION_DAILY_LOGS, "wellId", "date"));
        live.index().registerIndex(new IndexDef(INTERVENTION_DAILY_LOGS, "interventionId", "date"));
    }

    @NotNull
    public Class<WellInterventionDailyLoggerView> getViewClass() {
        return WellInterventionDailyLoggerView.class;
    }

    @Override
    public WellInterventionDailyLoggerView updateFromView(@NotNull String wellId, @NotNull WellInterventionDailyLoggerView data)
            throws AssetViewException {
        DailyLoggerData dailyLoggerData = data.getDailyLoggerData();
        Map<String, Object> dataMap = dailyLoggerData != null ? dailyLoggerData.getData() : null;
        // Rejects a missing log, a null data map or an empty one before anything is deleted or
        // stored.
        if (dailyLoggerData == null || dataMap == null || dataMap.isEmpty()) {
            throw new InvalidViewDataException("Invalid daily log");
        }
        // A date of zero or below is refused, so a stored log always has a positive date.
        if (dailyLoggerData.getDate() <= 0) {
            throw new AssetViewException("Invalid Date");
        }
        dailyLoggerData.setDate(dailyLoggerData.getDate());
        // A wellId already present in the payload is kept; the path wellId only fills a blank one.
        if (Strings.isNullOrEmpty(dailyLoggerData.getWellId())) {
            dailyLoggerData.setWellId(wellId);
        }
        // An empty intervention id becomes null, so stored events never carry "" as their
        // interventionId.
        dailyLoggerData.setInterventionId(Strings.emptyToNull(dailyLoggerData.getInterventionId()));

        try {
            // When updating the report we need to delete the previous one
            delete(wellId, dailyLoggerData.getDate(), data.getTimezone());

            // The round trip through a JSON tree turns the bean into a plain map that
            // Event.fromMap accepts; the fresh uid is what delete(uid) later targets.
            Map<String, Object> map = LiveJson.fromJson(LiveJson.toJsonTree(dailyLoggerData), Map.class);
            // For wellId "W1" the source becomes "__interventionDailyLogs W1".
            String src = String.format(Locale.ROOT, "%s %s", INTERVENTION_DAILY_LOGS, wellId);
            map.put("uid", UUID.randomUUID());
            Event event = Event.fromMap(map);
            live.engine().getEventLobby().enter(INTERVENTION_DAILY_LOGS, src, event);
        } catch (Exception e) {
            throw new AssetViewException("Fail to save daily log", e);
        }

        // Returns null rather than the saved view.
        return null;
    }

    @Nullable
    @Override
    public WellInterventionDailyLoggerView getAsView(@NotNull String wellId, @NotNull Map<String, ?> params) {
        // Only the first "date" and "timezone" values are used; a non-numeric date throws
        // NumberFormatException here, outside getFromStorage's try block.
        List<String> dates = MapUtils.getListOrEmpty(params, "date");
        List<String> timezones = MapUtils.getListOrEmpty(params, "timezone");

        if (dates.isEmpty() || timezones.isEmpty()) {
            return null;
        }

        return getFromStorage(wellId, Long.valueOf(dates.get(0)), timezones.get(0));
    }

    @Nullable
    private WellInterventionDailyLoggerView getFromStorage(@NotNull String wellId, Long date, String timezone) {
        // Returns null when the well asset type or the well itself is unknown, without querying
        // storage.
        AssetTypeService wellAssetTypeService = assetService.get("well");
        if (wellAssetTypeService == null) {
            return null;
        }
        Asset well = wellAssetTypeService.get(wellId);
        if (well == null){
            return null;
        }
        try {
            Map<String, Object> event = findDailyReport(wellId, date, timezone);
            if (event == null) {
                return null;
            }
            // Only the first matching event is used; timezone and permission view stay null in the
            // returned view.
            DailyLoggerData dailyLoggerData = new DailyLoggerData();
            // The date comes back as a double from the event map and is truncated to long; a
            // missing date gives 0.
            Double savedTimestamp = MapUtils.getDouble(event, "date");
            dailyLoggerData.setDate(savedTimestamp != null ? savedTimestamp.longValue() : 0);
            dailyLoggerData.setData(MapUtils.getMap(event, "data"));
            dailyLoggerData.setInterventionId(MapUtils.getString(event, "interventionId"));
            // Set to the requested wellId whatever the stored event holds.
            dailyLoggerData.setWellId(wellId);

            WellInterventionDailyLoggerView data = new WellInterventionDailyLoggerView();
            data.setDailyLoggerData(dailyLoggerData);

            return data;
        } catch (Exception e) {
            // Errors are logged and reported as null, the same result as "no log found".
            LOGGER.error("Fail to get data", e);
            return null;
        }
    }

    /**
     * Returns null when the well type or the well is missing; otherwise builds a "well" permission
     * view from the found asset.
     */
    public @Nullable
    AssetPermissionView toPermissionView(@NotNull String wellId) {
        AssetTypeService wellAssetTypeService = assetService.get("well");
        Asset well = wellAssetTypeService != null ? wellAssetTypeService.get(wellId) : null;
        return well != null ? new AssetPermissionView(well, "well", true) : null;
    }

    @Nullable
    @Override
    public AssetPermissionView toPermissionView(@NotNull WellInterventionDailyLoggerView data) {
        AssetPermissionView permissionView = data.getPermissionView();
        return permissionView != null ? permissionView : new AssetPermissionView(new Asset(), "well", true);
    }

    /**
     * Searches main storage from time 0 to the current clock time for at most one event whose
     * "uid" equals the given value.
     */
    private EventIterator loadEvent(@NotNull String uid) throws Exception {
        return live.engine().getMainStorage().query(new StorageQuery(INTERVENTION_DAILY_LOGS)
                .withWhere(TermFilter.escaped(new PropertyGroup(new MapPropertySource(), Type.STRING, "uid"), uid))
                .withLimit(1), 0, live.time().clock().now(), new StorageQueryOptions(true, true));
    }

    public Map<String, Object> findDailyReport(@NotNull String wellId, long date, @NotNull String timezone) throws Exception {
        // Takes the first event in the order the query listener delivered them; null when none
        // match.
        return findDailyReportEvents(wellId, date, timezone).stream().findFirst().orElse(null);
    }

    public List<Map<String, Object>> findDailyReportEvents(@NotNull String wellId, long date, @NotNull String timezone) throws Exception {
        List<Map<String, Object>> events = findDailyReportEventsByWellId(wellId, date, timezone);
        // The intervention fallback runs only when the wellId search is empty, so a non-empty
        // result never includes logs found only by intervention id.
        if (!events.isEmpty()) {
            return events;
        }
        return findDailyReportEventsByWellInterventions(wellId, date, timezone);
    }

    public List<Map<String, Object>> findDailyReportEventsByWellId(@NotNull String wellId, long date, @NotNull String timezone) throws Exception {
        String description = String.format(Locale.ROOT, "%s to well %s and date %d", INTERVENTION_DAILY_LOGS, wellId, date);
        return queryDailyReportEvents("wellId:" + Escapes.formatString(wellId), date, timezone, description);
    }

    public List<Map<String, Object>> findDailyReportEventsByWellInterventions(@NotNull String wellId, long date, @NotNull String timezone) throws Exception {
        // Each rig relation to the well supplies its relation id as an intervention id.
        List<String> interventions = assetRelationService
                .getByDst("well", wellId, "intervention", "rig")
                .stream()
                .map(assetRelation -> assetRelation.getId().toString())
                .collect(Collectors.toList());
        // With no relations no query is run and an empty list is returned.
        if (interventions.isEmpty()) {
            return Collections.emptyList();
        }
        // Ids 12 and 15 give the filter "interventionId:(12|15)".
        String filter = "interventionId:(" + String.join("|", interventions) + ")";
        String description = String.format(Locale.ROOT, "%s to well %s and date %d", INTERVENTION_DAILY_LOGS, wellId, date);
        return queryDailyReportEvents(filter, date, timezone, description);
    }

    @NotNull
    public List<Map<String, Object>> queryDailyReportEvents(@NotNull String filter, long date, @NotNull String timezone,
                                                            @NotNull String description) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        String timezoneLiteral = Escapes.formatString(timezone);
        // Every event's date is turned into a day string in the timezone and compared with the
        // requested date turned the same way, so any time within that day matches.
        StringBuilder pipesQuery = new StringBuilder().append(INTERVENTION_DAILY_LOGS).append(" ").append(filter)
                .append(" => @set date#:dateformat(\"dd/MM/yyyy\", ").append(timezoneLiteral).append(") as formattedDate \n")
                .append(" => @filter (formattedDate == ").append(date).append(":dateformat(\"dd/MM/yyyy\", ")
                .append(timezoneLiteral).append(") )");
        // The span "since ts 0" takes in the whole history of the stream.
        Query query = new Query(pipesQuery.toString())
                .description(description)
                .span("since ts 0")
                .forceSyncListener(true)
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history) {
                        // Each QueryEvent is a batch of event maps, all appended to the list
                        // returned below.
                        events.addAll(event);
                    }
                });

        // The list is read only after runSyncQueries returns.
        SyncQuery.runSyncQueries(live.queries(), new Query[]{query});
        return events;
    }

    @SuppressWarnings("unchecked")
    public void delete(@NotNull String wellId, long date, @NotNull String timezone) throws Exception {
        List<Map<String, Object>> events = findDailyReportEvents(wellId, date, timezone);
        for (Map<String, Object> event : events) {
            String uid = MapUtils.getString(event, "uid");
            if (!Strings.isNullOrEmpty(uid)) {
                delete(uid);
            }
        }
    }

    public void delete(@NotNull String uid) throws Exception {
        // The iterator is closed by try-with-resources even when a delete throws; with the limit
        // of 1 in loadEvent, at most one event goes per call.
        try (EventIterator it = loadEvent(uid)) {
            while (it.moveNext()) {
                it.current();
                it.delete();
            }
        }
    }

}
