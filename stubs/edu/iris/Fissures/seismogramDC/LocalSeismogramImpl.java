// Stand-in written for this project from its callers: a seismogram of int samples from a begin time.
package edu.iris.Fissures.seismogramDC;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfSeismogramDC.LocalSeismogram;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.SamplingImpl;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;

/**
 * Keeps the given int samples and returns that same array; the end time is begin plus one period
 * for each sample after the first.
 */
public class LocalSeismogramImpl extends LocalSeismogram {

    public LocalSeismogramImpl(ChannelId channel_id, MicroSecondDate begin, SamplingImpl sampling, int[] data) {
        this.channel_id = channel_id;
        this.begin = begin;
        this.sampling = sampling;
        this.data = data;
    }

    public MicroSecondDate getBeginTime() {
        return begin;
    }

    /** @return the time of the last sample */
    public MicroSecondDate getEndTime() {
        double seconds = sampling.getPeriod().getValue(UnitImpl.SECOND) * (getNumPoints() - 1);
        return begin.add(new TimeInterval(seconds, UnitImpl.SECOND));
    }

    public SamplingImpl getSampling() {
        return sampling;
    }

    public int getNumPoints() {
        return data.length;
    }

    public int[] get_as_longs() {
        return data;
    }

    private final MicroSecondDate begin;

    private final SamplingImpl sampling;

    private final int[] data;
}
