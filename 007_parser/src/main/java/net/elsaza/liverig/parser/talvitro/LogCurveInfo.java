/*
 * Holds one log curve's column position, mnemonic, unit, null value, data type and axis sizes.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Collections;
import java.util.Map;

class LogCurveInfo {
    public String columnIndex;
    public String mnemonic;
    public String unit;
    public String nullValue;
    public String typeLogData;
    /**
     * Starts as a shared immutable empty map; LogCurveInfoParser replaces it with a TreeMap, or
     * with null when an axis definition is not numeric.
     */
    public Map<Short, Short> axisDefinitions = Collections.emptyMap();
}
