/*
 * A getter-only record of one unit: its unit of measure, display name and quantity types.
 * UnitsService.units() builds these from the converter's known-unit table using the
 * package-private constructor.
 */
package net.elsaza.liverig.plugin.units;

import java.util.Set;

public class UnitData {
    private String unitOfMeasure;
    private String name;
    private Set<String> quantityTypes;

    UnitData(String unit, String name, Set<String> quantityTypes) {
        this.unitOfMeasure = unit;
        this.quantityTypes = quantityTypes;
        this.name = name;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public Set<String> getQuantityTypes() {
        return quantityTypes;
    }

    public String getName() {
        return name;
    }
}
