// Stand-in written for this project from its callers: a time range from a begin to an end time.
package edu.sc.seis.fissuresUtil.time;

import edu.iris.Fissures.model.MicroSecondDate;

public class MicroSecondTimeRange {

    public MicroSecondTimeRange(MicroSecondDate begin, MicroSecondDate end) {
        this.begin = begin;
        this.end = end;
    }

    public MicroSecondDate getBeginTime() {
        return begin;
    }

    public MicroSecondDate getEndTime() {
        return end;
    }

    /** @return true if the two share at least one instant, ends included */
    public boolean intersects(MicroSecondTimeRange other) {
        return begin.getMicroSecondTime() <= other.end.getMicroSecondTime()
                && other.begin.getMicroSecondTime() <= end.getMicroSecondTime();
    }

    public boolean equals(Object o) {
        return o instanceof MicroSecondTimeRange && begin.equals(((MicroSecondTimeRange)o).begin)
                && end.equals(((MicroSecondTimeRange)o).end);
    }

    public int hashCode() {
        return begin.hashCode() * 31 + end.hashCode();
    }

    public String toString() {
        return begin + " to " + end;
    }

    private final MicroSecondDate begin, end;
}
