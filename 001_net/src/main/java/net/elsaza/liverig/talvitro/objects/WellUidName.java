package net.elsaza.liverig.talvitro.objects;

/**
 * One entry of a well list: only uid and name are filled.
 */
public class WellUidName extends UidName {
}
