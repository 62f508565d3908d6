/*
 * Exposes unit conversion as the UnitConverterService plugin API by passing each call unchanged to
 * the static UnitConverter.convert.
 */
package net.elsaza.liverig.plugin.curves;

import net.elsaza.liverig.plugin.api.UnitConverterService;
import net.elsaza.liverig.units.UnitConverter;

public class UnitConverterServiceImpl implements UnitConverterService {

    @Override
    public Double convert(Double value, String sourceUnit, String targetUnit) {
        return UnitConverter.convert(value, sourceUnit, targetUnit);
    }

}
