/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: all users.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.model.User;

public class AllUsers extends CriteriaSpecificationBase<User> {
    public AllUsers() {
        super(User.class);
    }
}
