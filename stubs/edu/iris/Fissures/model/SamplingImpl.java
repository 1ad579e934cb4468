// Stand-in written for this project from its callers: a number of samples per time interval.
package edu.iris.Fissures.model;

public class SamplingImpl {

    public SamplingImpl(int numPoints, TimeInterval interval) {
        this.numPoints = numPoints;
        this.interval = interval;
    }

    public TimeInterval getPeriod() {
        return new TimeInterval(interval.getValue(UnitImpl.SECOND) / numPoints, UnitImpl.SECOND);
    }

    private final int numPoints;

    private final TimeInterval interval;
}
