package net.elsaza.liverig.talvitro.objects;

/**
 * One entry of a wellbore list: the parent well's uid and name, and the wellbore's own.
 */
public class WellboreUidName extends UidName {
}
