/*
 * Declares one operation that converts a numeric value from one named unit to another.
 */
package net.elsaza.liverig.plugin.api;

public interface UnitConverterService {
    Double convert(Double value, String currentUnit, String targetUnit);
}
