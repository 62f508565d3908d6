/*
 * Null-safe helpers that take a boxed number and fall back to a default unless the number is
 * strictly positive. The three-argument forms also cap the result at a maximum.
 */
package net.elsaza.liverig.util;

public class Default {

    public static short positive_or_default(Short value, short default_value) {
        return (value != null) && (value > 0) ? value : default_value;
    }

    public static int positive_or_default(Integer value, int default_value) {
        return (value != null) && (value > 0) ? value : default_value;
    }

    public static long positive_or_default(Long value, long default_value) {
        return (value != null) && (value > 0L) ? value : default_value;
    }

    public static short positive_or_default(Short value, short default_value, short maximum_value) {
        short tmp = positive_or_default(value, default_value);
        // The cap applies to the default as well: value 0, default 10, maximum 5 gives tmp 10 and
        // then 5. The default itself is not checked for being positive.
        return tmp < maximum_value ? tmp : maximum_value;
    }

    public static int positive_or_default(Integer value, int default_value, int maximum_value) {
        int tmp = positive_or_default(value, default_value);
        return tmp < maximum_value ? tmp : maximum_value;
    }

    public static long positive_or_default(Long value, long default_value, long maximum_value) {
        long tmp = positive_or_default(value, default_value);
        return tmp < maximum_value ? tmp : maximum_value;
    }

}
