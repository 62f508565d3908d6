/*
 * Lists the two uid kinds, lowercased for output and parsed case-insensitively; other text throws
 * IllegalArgumentException.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.Locale;

public enum UidType {
    CLASS,
    EVENT;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static UidType fromString(String string) throws IllegalArgumentException {
        return UidType.valueOf(string.toUpperCase(Locale.ROOT));
    }
}
