// Stand-in written for this project from its callers: a length of time.
package edu.iris.Fissures.model;

public class TimeInterval extends QuantityImpl {

    public TimeInterval(double value, UnitImpl unit) {
        super(value, unit);
    }
}
