/*
 * Reads dashboard-related state from Elsaza Live settings and entity storage. Favorites are the
 * child node names under a user's private "core" settings node dashboards, and archived ids are
 * the child names under the shared path dashboards/archived; both are parsed as integers.
 * getNotArchivedDashboards combines the archived ids with an entity query and a per-dashboard
 * permission check for the logged user. Rules and perspectives are fetched by id through the same
 * entity context.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.CriteriaSpecification;
import net.elsaza.live.EntityContext;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;
import net.elsaza.live.UserDef;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.Rule;
import net.elsaza.live.model.VisibilityStatus;
import net.elsaza.live.queries.AllDashboards;
import net.elsaza.live.queries.AllPerspectives;
import net.elsaza.live.queries.AllRules;

/**
 * A general helper for handling plugin logic for different entities structures of Elsaza Live classes like:
 *  - favorites settings structure
 *  - archived dashboards structure
 */
public class EntityListService {

    private final EntityContext entityContext;
    private final SettingsRoot settings;
    private final LoggedUser loggedUser;

    public EntityListService(EntityContext entityContext, SettingsRoot settings, LoggedUser loggedUser) {
        this.entityContext = entityContext;
        // The settings root is narrowed to "core" once, so every node lookup below is relative to
        // it.
        this.settings = settings.as("core");
        this.loggedUser = loggedUser;
    }

    public EntityContext getEntityContext() {
        return entityContext;
    }

    /**
     *  @return the logged user's favorite dashboard ids, or an empty list when no user is logged in
     */
    public List<Integer> getAllFavoritesForLoggedUser() {
        final UserDef user = loggedUser.getUser();
        // With no logged-in user an immutable empty list is returned rather than reading any
        // settings.
        return user != null ? getAllFavorites(user) : Collections.emptyList();
    }

    public List<Integer> getAllFavorites(UserDef user) {
        // Integer.valueOf throws NumberFormatException if a child node name is not numeric; list
        // order follows the order the settings node returns its children.
        return favoritesSettingNode(user)
            .children()
            .stream()
            .map(i -> Integer.valueOf(i.name()))
            .collect(Collectors.toList());
    }

    public Set<Integer> getAllArchived() {
        // Collected into a set, so duplicate names collapse and order is not kept.
        return archivedSettingNode()
            .children()
            .stream()
            .map(i -> Integer.valueOf(i.name()))
            .collect(Collectors.toSet());
    }

    private SettingsNode archivedSettingNode() {
        return settings.shared().cd("dashboards").cd("archived");
    }

    private SettingsNode favoritesSettingNode(UserDef user) {
        return settings.privateUser(user.getId()).cd("dashboards");
    }

    /**
     * Retrieves the given dashboards visible to the logged user, excluding those
     * listed under the shared settings key path dashboards/archived.
     */
    public List<Dashboard> getNotArchivedDashboards(Collection<Integer> dashboardIds) {
        // The query is narrowed to the requested ids first; the archive exclusion is added below
        // only when there is something to exclude.
        CriteriaSpecification<Dashboard> criteria = new AllDashboards().byIds(dashboardIds);

        final Set<Integer> allArchived = getAllArchived();
        if (!allArchived.isEmpty())
            criteria = criteria.byIdsNotIn(allArchived);

        final List<Dashboard> dashboards = entityContext.find(criteria).getEntities();

        // A null entity list yields an empty list, and null elements are dropped before the
        // permission check.
        return dashboards != null ?
            dashboards.stream()
                .filter(dashboard -> {
                    // A dashboard is kept if it is public, the user has ADMIN, it has no
                    // perspective, or the user passes the check tied to its perspective id; the
                    // null test before it keeps getPerspective().getId() from running on a missing
                    // perspective.
                    if (dashboard == null)
                        return false;
                    else
                        return VisibilityStatus.PUBLIC.equals(dashboard.getVisibility())
                            || loggedUser.hasAnyOf("ADMIN")
                            || dashboard.getPerspective() == null
                            || loggedUser.hasAnyOf(dashboard.getPerspective().getId(), "DASHBOARDS", "MANAGE_DASHBOARDS");
                })
                .collect(Collectors.toList()) : Collections.emptyList();
    }

    public List<Rule> getRules(Collection<Integer> ruleIds) {
        CriteriaSpecification<Rule> criteria = new AllRules().byIds(ruleIds);
        // Rules are returned as the entity context finds them, with no archive or visibility
        // filtering.
        return entityContext.find(criteria).getEntities();
    }

    public Perspective getPerspective(Integer perspectiveId) {
        CriteriaSpecification<Perspective> criteria = new AllPerspectives().byId(perspectiveId);
        // findOneOf returns a single perspective matching the id.
        return entityContext.findOneOf(criteria);
    }
}
