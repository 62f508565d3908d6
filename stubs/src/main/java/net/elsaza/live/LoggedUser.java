/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the user of the
 * current request and what they may do.
 */
package net.elsaza.live;

public interface LoggedUser {
    /**
     * Null when no user is logged.
     */
    UserDef getUser();

    boolean hasAnyOf(String... permissions);

    boolean hasAnyOf(Integer perspectiveId, String... permissions);
}
