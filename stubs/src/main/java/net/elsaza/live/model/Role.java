/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a role, a named set
 * of permissions.
 */
package net.elsaza.live.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Role {
    private Integer id;
    private Set<String> permissions = new HashSet<>();

    public Integer getId() {
        return id;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void addPermissions(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
    }
}
