/*
 * Holds an editable view of an asset: id, name, perspective, dashboards, merged state and a
 * favorite flag. It is built from an Asset and can be written back onto one. The constructor
 * copies only id, name and a bare perspective id, after which includeState and includeReferences
 * fill in state, dashboards and full perspective data from services. updateAsset and updateState
 * apply changes the other way, pushing name, perspective, dashboard ids and manual state values
 * onto an asset and its state service.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.Perspective;

import org.jetbrains.annotations.Nullable;

public class AssetData {
    private String id;
    private String name;
    private PerspectiveData perspective;
    private Set<DashboardData> dashboards;
    protected Map<String, StateEntry> state;
    protected Boolean favorite;

    public AssetData(Asset asset) {
        this.id = asset.getId();
        this.name = asset.getName();
        Integer perspectiveId = asset.getPerspectiveId();
        if (perspectiveId != null) {
            this.perspective = new PerspectiveData(perspectiveId, null);
        }
    }

    /**
     * A null AssetState leaves any state already held unchanged.
     */
    public void includeState(@Nullable AssetState assetState) {
        if (assetState != null)
            this.state = assetState.listMerged();
    }

    public void includeReferences(EntityListService entityListService, Asset asset){
        // Dashboards are replaced on every call. An asset with no dashboard ids ends with an empty
        // set, and the favorites service is not queried.
        dashboards = new LinkedHashSet<>();
        Set<Integer> dashboardIds = asset.getDashboardIds().stream().map(Integer::valueOf).collect(Collectors.toSet());
        if (dashboardIds.size() > 0){
            Set<Integer> favorites = new HashSet<>(entityListService.getAllFavoritesForLoggedUser());
            // Only dashboards returned by getNotArchivedDashboards are kept, each flagged as
            // favorite when its id is among the logged user's favorites.
            for (Dashboard dashboard : entityListService.getNotArchivedDashboards(dashboardIds)) {
                dashboards.add(new DashboardData(dashboard, favorites.contains(dashboard.getId())));
            }
        }
        Integer perspectiveId = asset.getPerspectiveId();
        if (perspectiveId != null) {
            // A perspective that is not stored counts as none, as in AssetPerspectivePermission.
            Perspective perspective = entityListService.getPerspective(perspectiveId);
            this.perspective = perspective != null ? new PerspectiveData(perspective) : null;
        }
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void updateAsset(Asset asset) {
        // The name is copied even when it is null.
        asset.setName(name);
        // A null perspective leaves the asset's existing perspective id as it was.
        if (this.perspective != null) {
            asset.setPerspectiveId(perspective.getId());
        }
        // Null dashboards leave the asset's dashboards untouched; otherwise they are replaced
        // wholesale in set order. Null entries and entries without an id are skipped, so
        // dashboards with ids 3, none and 5 become "3" and "5".
        if (dashboards != null) {
            asset.removeDashboards();
            asset.addDashboards(dashboards.stream()
                    .filter(d -> d != null && d.getId() != null)
                    .map(dashboard -> dashboard.getId().toString())
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }
    }

    public void updateState(AssetStateService service, String assetId) {
        if (state != null) {
            for (Map.Entry<String, StateEntry> entry : state.entrySet()) {
                String key = entry.getKey();
                StateEntry value = entry.getValue();
                // Entries that have a source are skipped; only sourceless entries are written,
                // always at the MANUAL level.
                if (value != null && value.getSource() != null) {
                    continue;
                }
                StateEntry oldValue = service.getState(assetId, key, StateEntry.Level.MANUAL);
                // Values equal to the stored MANUAL value are skipped, so setState runs only for
                // real changes. A null value is compared and passed on as is.
                if (Objects.equals(oldValue, value))
                    continue;
                service.setState(assetId, key, StateEntry.Level.MANUAL, value);
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PerspectiveData getPerspective() {
        return perspective;
    }

    public Set<DashboardData> getDashboards() {
        return dashboards;
    }

    public Map<String, StateEntry> getState() {
        return state;
    }
}
