/*
 * Exposes pipe functions that return asset views as maps for the calling user. Functions keyed by
 * event type resolve an asset id for that event type, trying the well asset type first and then
 * the rig; functions keyed by id look the view up directly. Each path ends in the same generic
 * getByView: it builds the view, checks the user's view or manage permission on every permission
 * entry, and converts the view to a map. Functions taking a span turn it into a one-instant range
 * from the clock, and the timezone defaults to the system offset when the context has none.
 */
package net.elsaza.liverig.plugin.wells.well.views;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.elsaza.live.EntityContext;
import net.elsaza.live.util.QuerySpan;
import net.elsaza.liverig.plugin.assets.AssetEventTypeService;
import net.elsaza.liverig.plugin.assets.AssetPermissionView;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.assets.AssetTypeViewService;
import net.elsaza.liverig.plugin.assets.AssetViewService;
import net.elsaza.liverig.plugin.assets.CachedUserVisibility;
import net.elsaza.liverig.plugin.assets.GetAsViewParameters;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.util.MapUtils;
import net.elsaza.pipes.DoNotOptimize;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;
import net.elsaza.pipes.Inject;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.time.TimeSpan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The caller's context supplies the user id and timezone.
 */
public class ViewFunctions {
    @NotNull
    private final AssetService assetService;
    @NotNull
    private final AssetViewService assetViewService;
    @NotNull
    private final CachedUserVisibility cachedUserVisibility;
    @NotNull
    private final Clock clock;

    public ViewFunctions(@NotNull AssetService assetService, @NotNull AssetViewService assetViewService, @NotNull EntityContext entityContext, @NotNull Clock clock) {
        this.assetService = assetService;
        this.assetViewService = assetViewService;
        // The visibility cache belongs to this instance and is reused across all calls.
        this.cachedUserVisibility = new CachedUserVisibility(entityContext);
        this.clock = clock;
    }

    /**
     * Resolves a view by asset type and view name; an unknown view or a null id gives null.
     */
    @Nullable
    private Map<String, Object> getByView(@NotNull String asset,
                                          @NotNull String view,
                                          @Nullable String id,
                                          @Nullable Integer userId) {
        AssetTypeViewService<?> assetTypeViewService = assetViewService.getView(asset, view);

        if(assetTypeViewService == null || id == null) {
            return null;
        }

        return getByView(assetTypeViewService, id, new GetAsViewParameters(), userId);
    }

    /**
     * If the well view exists and an id is found for the event type, its result is returned even
     * when null; the rig is only tried when there is no well view or no matching well.
     */
    @Nullable
    private Map<String, Object> getByView(@NotNull String view,
                                          @Nullable Integer userId,
                                          @Nullable String eventType,
                                          @NotNull GetAsViewParameters parameters) {
        if(eventType == null){
            return null;
        }

        AssetTypeViewService<?> wellView = assetViewService.getView("well", view);

        if(wellView != null) {
            String id = getIdByEventType("well", eventType);

            if (id != null) {
                return getByView(wellView, id, parameters, userId);
            }
        }

        AssetTypeViewService<?> rigView = assetViewService.getView("rig", view);

        if(rigView != null) {
            String id = getIdByEventType("rig", eventType);

            if (id != null) {
                return getByView(rigView, id, parameters, userId);
            }
        }

        return null;
    }

    @Nullable
    private String getIdByEventType(@NotNull String assetType, @NotNull String eventType) {
        AssetTypeService assetTypeService = assetService.get(assetType);

        if(assetTypeService == null) {
            return null;
        }

        AssetEventTypeService assetEventTypeService = assetTypeService.getPartService(AssetEventTypeService.class);

        if(assetEventTypeService == null) {
            return null;
        }

        // When several assets share the event type, the one first in natural sort order wins, e.g.
        // "w10" before "w2" for strings, so the choice is repeatable.
        return assetEventTypeService
                .getIdByEventType(eventType)
                .stream()
                .sorted()
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private<T> Map<String, Object> getByView(@NotNull AssetTypeViewService<T> viewService,
                                             @NotNull String id,
                                             @NotNull GetAsViewParameters parameters,
                                             @Nullable Integer userId) {
        // The parameters carry the range and the extra params such as timezone, status or
        // measuredDepth.
        T data = viewService.getAsView(id, parameters);

        if(data == null) {
            return null;
        }

        // A null userId, e.g. a context without user.id, skips the permission check and returns
        // the view.
        if(userId != null && !userCanView(userId, viewService.toPermissionView(data))) {
            return null;
        }

        return viewService.toMap(data);
    }

    /**
     * A missing view or permission set denies access, while an empty set passes because allMatch
     * over no entries is true.
     */
    private boolean userCanView(int userId, @Nullable AssetPermissionView view) {
        if (view == null) {
            return false;
        }

        Set<AssetPermissionView.PermissionEntry> permissions = view.getPermissions();

        if (permissions == null) {
            return false;
        }

        return permissions.stream().allMatch(p -> checkPermission(p, userId));
    }

    private boolean checkPermission(@NotNull AssetPermissionView.PermissionEntry permissionEntry, int userId) {
        String assetType = permissionEntry.getAssetType();
        AssetTypeService assetTypeService = assetType != null ? assetService.get(assetType) : null;
        // When the entry has no asset type or the type is unknown, the well permission names are
        // used; holding either the view or the manage permission on the entry's perspective is
        // enough.
        String viewPermission = assetTypeService != null ? assetTypeService.getViewPermission() : "VIEW_WELLS";
        String managePermission = assetTypeService != null ? assetTypeService.getManagePermission() : "MANAGE_WELLS";

        return cachedUserVisibility.userCanViewPerspective(userId, permissionEntry.getPerspectiveId(), viewPermission)
                || cachedUserVisibility.userCanViewPerspective(userId, permissionEntry.getPerspectiveId(), managePermission);
    }

    @NotNull
    private GetAsViewParameters withSpan(String span, @NotNull Map<String, ?> params) {
        // The range starts at the span's start relative to now and ends one unit later, so views
        // see a single instant.
        TimeSpan timeSpan = QuerySpan.parseSafe(span);

        long begin = timeSpan.start(clock.now());
        long end = timeSpan.start(clock.now()) + 1;

        // The raw Map cast lets the wildcard-typed params fit the constructor.
        return new GetAsViewParameters.WithRange(begin, end, (Map) params);
    }

    @Export
    @DoNotOptimize
    @Help(description = "Returns the rig info. This function checks user permission and uses span.", usage = "rig(\"eventType\")")
    public Map<String, Object> rig(@Inject("@@context") Map<String, Object> context, @Inject("@@span") String span, String eventType) {
        // Uses the "rigView" view name under whichever of the well or rig asset types matches the
        // event type.
        return getByView("rigView", getUserId(context), eventType, withSpan(span, Collections.singletonMap("timezone", getTimezone(context) )));
    }

    @Export
    @DoNotOptimize
    @Help(description = "Returns the well info. To find a specific well is necessary an active intervention. This function checks user permission and uses span.", usage = "well(\"eventType\")")
    public Map<String, Object> well(@Inject("@@context") Map<String, Object> context, @Inject("@@span") String span, String eventType) {
        return getByView("rigWellView", getUserId(context), eventType, withSpan(span, Collections.singletonMap("timezone", getTimezone(context))));
    }

    @Export
    @DoNotOptimize
    @Help(description = "Returns a specific well. This function checks user permission.", usage = "wellById(\"id\")")
    public Map<String, Object> wellById(@Inject("@@context") Map<String, Object> context, String id) {
        return getByView("well", "wellView", id, getUserId(context));
    }

    @Export
    @DoNotOptimize
    @Help(description = "Returns an intervention list from specific event type. This function checks user permission and uses span.", usage = "intervention(\"eventType\")")
    public Map<String, Object> intervention(@Inject("@@context") Map<String, Object> context, @Inject("@@span") String span, String eventType) {
        return getByView("rigWellInterventionView", getUserId(context), eventType,
                withSpan(span, Collections.singletonMap("timezone", getTimezone(context))));
    }

    /**
     * Exported under the same name as intervention, but takes a status instead of a span and so
     * uses no range.
     */
    @Export("intervention")
    @DoNotOptimize
    @Help(description = "Returns an intervention list from specific event type and status(planned or finished). This function checks user permission.", usage = "intervention(\"eventType\", \"status\")")
    public Map<String, Object> interventionByStatus(@Inject("@@context") Map<String, Object> context, String eventType, String status) {
        return getByView("rigWellInterventionView", getUserId(context), eventType,
                new GetAsViewParameters(Collections.singletonMap("status", status)));
    }

    @Export
    @DoNotOptimize
    @Help(description = "Returns a specific intervention. This function checks user permission.", usage = "interventionById(\"id\")")
    public Map<String, Object> interventionById(@Inject("@@context") Map<String, Object> context, String id) {
        return getByView("intervention", "wellInterventionView", id, getUserId(context));
    }

    @Export
    @DoNotOptimize
    @Help(description = "Returns specific well section based in final measured depth. To find a specific well is necessary an active intervention. This function checks user permission and uses span.", usage = "well_section(\"eventType\", depthValue)")
    public Map<String, Object> well_section(@Inject("@@context") Map<String, Object> context, @Inject("@@span") String span, String eventType, Double measuredDepth) {
        // measuredDepth may be null here; the section view then returns null.
        return getByView("rigWellSectionView", getUserId(context), eventType,
                withSpan(span, mapOf("measuredDepth", measuredDepth, "timezone", getTimezone(context))));
    }

    @NotNull
    private static Map<String, Object> mapOf(@NotNull String k1, @Nullable Object v1, @NotNull String k2, @Nullable Object v2) {
        // A LinkedHashMap accepts null values, which Map.of would reject, and keeps the keys in
        // insertion order before being wrapped read-only.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);

        return Collections.unmodifiableMap(map);
    }

    @Nullable
    private static Integer getUserId(Map<String, Object> context) {
        // A missing user map becomes empty, so the id resolves to null.
        Map user = MapUtils.getMapOrEmpty(context, "user");
        return MapUtils.getInteger(user, "id");
    }

    @NotNull
    private static String getTimezone(Map<String, Object> context) {
        String timezone = MapUtils.getString(context, "timezone");

        if(Strings.isNullOrEmpty(timezone)) {
            // Falls back to the current offset of the system default zone, for example "+02:00",
            // or "Z" for UTC.
            return ZonedDateTime.now(ZoneId.systemDefault()).getOffset().getId();
        }

        return timezone;
    }
}
