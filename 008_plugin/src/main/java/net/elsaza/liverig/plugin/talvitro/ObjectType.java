package net.elsaza.liverig.plugin.talvitro;

import java.util.Locale;

/**
 * Kind of a configured wellbore object; the config names it in any case, e.g. "log".
 */
public enum ObjectType {
    LOG,
    MESSAGE,
    TRAJECTORY;

    public static ObjectType fromString(String string) throws IllegalArgumentException {
        // Throws IllegalArgumentException for unknown names.
        return ObjectType.valueOf(string.toUpperCase(Locale.ROOT));
    }
}
