/*
 * Matches plain decimals like "-12.5" and integer-mantissa exponents like "3e-4"; "1.5e3", "3E4",
 * "+1" and ".5" do not match.
 */
package net.elsaza.liverig.plugin.wells.data;

import java.util.regex.Pattern;

public class FormatUtils {
    public static final Pattern NUMERIC_STRING = Pattern.compile("-?\\d+(\\.\\d+)?");
    public static final Pattern EXP_STRING = Pattern.compile("-?\\d+e-?\\d+");

    public boolean isNumeric(String str) {
        return NUMERIC_STRING.matcher(str).matches() || EXP_STRING.matcher(str).matches();
    }
}
