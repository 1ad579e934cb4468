// Stand-in written for this project from its callers: the units used, each a factor to seconds, meters or hertz.
package edu.iris.Fissures.model;

public class UnitImpl {

    private UnitImpl(String name, String base, double factor) {
        this.name = name;
        this.base = base;
        this.factor = factor;
    }

    /** Converts value in this unit to the unit to, which must measure the same thing. */
    double convert(double value, UnitImpl to) {
        if(!base.equals(to.base)) {
            throw new IllegalArgumentException("cannot convert " + name + " to " + to.name);
        }
        return value * factor / to.factor;
    }

    public String toString() {
        return name;
    }

    public static final UnitImpl MICROSECOND = new UnitImpl("MICROSECOND", "s", 1e-6),
            MILLISECOND = new UnitImpl("MILLISECOND", "s", 1e-3), SECOND = new UnitImpl("SECOND", "s", 1),
            MINUTE = new UnitImpl("MINUTE", "s", 60), HOUR = new UnitImpl("HOUR", "s", 3600),
            DAY = new UnitImpl("DAY", "s", 86400), METER = new UnitImpl("METER", "m", 1),
            KILOMETER = new UnitImpl("KILOMETER", "m", 1000), HERTZ = new UnitImpl("HERTZ", "Hz", 1);

    private final String name, base;

    private final double factor;
}
