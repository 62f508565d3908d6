package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.elsaza.live.ExtensionQualifier;

import org.jetbrains.annotations.Nullable;

/**
 * An asset as stored in settings: its id, name, the perspective it belongs to and the ids of its
 * dashboards. Asset types store subclasses of it, read and written as JSON, so it keeps a
 * no-argument constructor.
 */
public class Asset {
    private String id;
    private String name;
    private Integer perspectiveId;
    private Set<String> dashboardIds = new LinkedHashSet<>();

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

    /**
     * Null when the asset belongs to no perspective.
     */
    public Integer getPerspectiveId() {
        return perspectiveId;
    }

    public void setPerspectiveId(Integer perspectiveId) {
        this.perspectiveId = perspectiveId;
    }

    /**
     * Returns the live set, so callers that change it change the asset.
     */
    public Set<String> getDashboardIds() {
        return dashboardIds;
    }

    public void addDashboards(Collection<String> dashboardIds) {
        this.dashboardIds.addAll(dashboardIds);
    }

    public void removeDashboards() {
        dashboardIds.clear();
    }

    /**
     * The asset alone does not know its type, so there is no qualifier here; asset classes that
     * carry their own qualifier override this.
     */
    @Nullable
    public ExtensionQualifier qualifier() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Asset asset = (Asset) o;
        return Objects.equals(id, asset.id) &&
                Objects.equals(name, asset.name) &&
                Objects.equals(perspectiveId, asset.perspectiveId) &&
                Objects.equals(dashboardIds, asset.dashboardIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, perspectiveId, dashboardIds);
    }
}
