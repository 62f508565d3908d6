/*
 * Holds returnElements option strings that are valid for every TALVITRO version handled here.
 */
package net.elsaza.liverig.talvitro.query;

public interface Constants {
    String RETURN_ELEMENTS_REQUESTED = "returnElements=requested";
    String RETURN_ELEMENTS_ALL = "returnElements=all";
}
