// Stand-in written for this project from its callers: a value with a unit, convertible to another unit.
package edu.iris.Fissures.model;

import edu.iris.Fissures.Quantity;

public class QuantityImpl extends Quantity {

    public QuantityImpl(double value, UnitImpl unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue(UnitImpl to) {
        return unit.convert(value, to);
    }

    public String toString() {
        return value + " " + unit;
    }

    private final double value;

    private final UnitImpl unit;
}
