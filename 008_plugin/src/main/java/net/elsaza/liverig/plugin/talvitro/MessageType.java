/*
 * Lists message kinds, printed in lowercase and parsed case-insensitively; text that matches no
 * constant throws IllegalArgumentException.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.Locale;

public enum MessageType {
    ALARM,
    EVENT,
    INFORMATIONAL,
    WARNING,
    UNKNOWN;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static MessageType fromString(String string) throws IllegalArgumentException {
        return MessageType.valueOf(string.toUpperCase(Locale.ROOT));
    }
}
