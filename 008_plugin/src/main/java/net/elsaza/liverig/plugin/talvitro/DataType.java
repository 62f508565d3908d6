/*
 * Maps the two data kinds to lowercase text and back, parsing case-insensitively; unknown text
 * throws IllegalArgumentException.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.Locale;

public enum DataType {
    RAW,
    NORMALIZED;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static DataType fromString(String string) throws IllegalArgumentException {
        return DataType.valueOf(string.toUpperCase(Locale.ROOT));
    }
}
