/*
 * Copies a dashboard's id, title and modification time, plus an optional favorite flag, into a
 * plain holder; only id and name have getters.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.live.model.Dashboard;

/**
 * A wrapper class for dashboard fields.
 */
public class DashboardData {

    private Integer id;
    private String name;
    private Long dateModified;
    private Boolean favorite;

    public DashboardData(Dashboard dashboard) {
        // Leaves the favorite flag null when the caller does not supply one.
        this(dashboard, null);
    }

    public DashboardData(Dashboard dashboard, Boolean favorite) {
        this.id = dashboard.getId();
        // The name field is filled from the dashboard's title.
        this.name = dashboard.getTitle();
        this.dateModified = dashboard.getDateModified();
        this.favorite = favorite;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
