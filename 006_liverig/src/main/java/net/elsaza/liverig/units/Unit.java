/*
 * Represents one unit of measure as a rational function that maps a value to its base unit, y = (a
 * + b·x) / (c + d·x), along with its name, its alias symbols and its quantity types. The narrower
 * constructors fill in the four coefficients: a pure factor F becomes a=0, b=F, c=1, d=0, and a
 * numerator N over a denominator D becomes b=N, c=D. The copy constructors keep the formula and
 * replace either the two sets or the name.
 */
package net.elsaza.liverig.units;

import java.util.Set;

public class Unit {
    private final String baseUnit;
    private final double a, b, c, d;
    private final Set<String> sameUnits;
    private final Set<String> quantityTypes;
    private final String name;

    Unit(String name, String baseUnit, Set<String> sameUnits, Set<String> quantityTypes) {
        this(name, baseUnit, sameUnits, quantityTypes, 1.0);
    }

    Unit(String name, String baseUnit, Set<String> sameUnits, Set<String> quantityTypes, double factor) {
        this(name, baseUnit, sameUnits, quantityTypes, factor, 1.0);
    }

    Unit(String name, String baseUnit, Set<String> sameUnits, Set<String> quantityTypes, double numerator, double denominator) {
        this(name, baseUnit, sameUnits, quantityTypes, 0.0, numerator, denominator, 0.0);
    }

    Unit(String name, String baseUnit, Set<String> sameUnits, Set<String> quantityTypes, double a, double b, double c, double d) {
        this.name = name;
        this.baseUnit = baseUnit;
        this.sameUnits = sameUnits;
        this.quantityTypes = quantityTypes;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    Unit(Unit unit, Set<String> sameUnits, Set<String> quantityTypes) {
        this(unit.name, unit.baseUnit, sameUnits, quantityTypes, unit.a, unit.b, unit.c, unit.d);
    }

    Unit(Unit unit, String name) {
        this(name, unit.baseUnit, unit.sameUnits, unit.quantityTypes, unit.a, unit.b, unit.c, unit.d);
    }

    public String name() {
        return name;
    }

    public String baseUnit() {
        return baseUnit;
    }

    Set<String> sameUnits() {
        return sameUnits;
    }

    public Set<String> quantityTypes() {
        return quantityTypes;
    }

    /**
     * With factor 2, x = 3 gives (0 + 2·3) / (1 + 0·3) = 6.
     */
    double convertToBaseUnit(double x) {
        return (a + b * x) / (c + d * x);
    }

    /**
     * Solves y = (a + b·x) / (c + d·x) for x. With factor 2, y = 6 gives (1·6 − 0) / (2 − 0·6) =
     * 3, which undoes convertToBaseUnit.
     */
    double convertFromBaseUnit(double y) {
        return (c * y - a) / (b - d * y);
    }

    /**
     * Coefficients are compared with exact double equality, so values that differ only by rounding
     * count as different formulas.
     */
    boolean isSameFormula(Unit other) {
        return baseUnit.equals(other.baseUnit) && a == other.a && b == other.b && c == other.c && d == other.d;
    }

    @Override
    public String toString() {
        return "Unit{" + "name='" + name + '\'' + "baseUnit='" + baseUnit + '\'' + ", a=" + a + ", b=" + b + ", c=" + c + ", d=" + d + ", sameUnits=" + sameUnits + ", quantityTypes=" + quantityTypes + '}';
    }
}
