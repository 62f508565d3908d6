/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: all roles.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.model.Role;

public class AllRoles extends CriteriaSpecificationBase<Role> {
    public AllRoles() {
        super(Role.class);
    }
}
