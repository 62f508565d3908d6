/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a logged user.
 */
package net.elsaza.live;

public interface UserDef {
    Integer getId();

    String getUsername();

    String getDisplayName();

    boolean isSuperuser();
}
