/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: dashboards.
 */
package net.elsaza.live.queries;

import java.util.Collection;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.model.Dashboard;

public class AllDashboards extends CriteriaSpecificationBase<Dashboard> {
    public AllDashboards() {
        super(Dashboard.class);
    }

    public AllDashboards byIds(Collection<Integer> ids) {
        where(entity -> ids.contains(entity.getId()));
        return this;
    }
}
