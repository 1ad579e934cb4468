// Stand-in written for this project from its callers: joins touching seismograms and overlapping time ranges.
package edu.sc.seis.fissuresUtil.time;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.UnitImpl;
import edu.iris.Fissures.network.ChannelIdUtil;
import edu.iris.Fissures.seismogramDC.LocalSeismogramImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReduceTool {

    /**
     * Joins seismograms of the same channel where one begins a sample period after the previous
     * ends, within half a period.
     *
     * @return the seismograms sorted by begin time
     */
    public static LocalSeismogramImpl[] merge(LocalSeismogramImpl[] seis) {
        LocalSeismogramImpl[] sorted = seis.clone();
        Arrays.sort(sorted, Comparator.comparingLong((LocalSeismogramImpl s) -> s.getBeginTime().getMicroSecondTime()));
        List<LocalSeismogramImpl> out = new ArrayList<LocalSeismogramImpl>();
        Map<String, Integer> lastOfChannel = new HashMap<String, Integer>();
        for(LocalSeismogramImpl s : sorted) {
            String key = ChannelIdUtil.toStringNoDates(s.channel_id);
            Integer i = lastOfChannel.get(key);
            if(i != null) {
                LocalSeismogramImpl prev = out.get(i);
                double period = prev.getSampling().getPeriod().getValue(UnitImpl.MICROSECOND);
                long gap = s.getBeginTime().getMicroSecondTime() - prev.getEndTime().getMicroSecondTime();
                if(Math.abs(gap - period) <= period / 2) {
                    int[] data = Arrays.copyOf(prev.get_as_longs(), prev.getNumPoints() + s.getNumPoints());
                    System.arraycopy(s.get_as_longs(), 0, data, prev.getNumPoints(), s.getNumPoints());
                    out.set(i, new LocalSeismogramImpl(prev.channel_id, prev.getBeginTime(), prev.getSampling(), data));
                    continue;
                }
            }
            lastOfChannel.put(key, out.size());
            out.add(s);
        }
        return out.toArray(new LocalSeismogramImpl[0]);
    }

    /** @return the ranges sorted by begin time, overlapping or touching ones joined */
    public static List<MicroSecondTimeRange> mergeMicroSecondTimeRange(List<MicroSecondTimeRange> ranges) {
        List<MicroSecondTimeRange> sorted = new ArrayList<MicroSecondTimeRange>(ranges);
        sorted.sort(Comparator.comparingLong(r -> r.getBeginTime().getMicroSecondTime()));
        List<MicroSecondTimeRange> out = new ArrayList<MicroSecondTimeRange>();
        for(MicroSecondTimeRange r : sorted) {
            MicroSecondTimeRange last = out.isEmpty() ? null : out.get(out.size() - 1);
            if(last != null && last.intersects(r)) {
                MicroSecondDate end = later(last.getEndTime(), r.getEndTime());
                out.set(out.size() - 1, new MicroSecondTimeRange(last.getBeginTime(), end));
            } else {
                out.add(r);
            }
        }
        return out;
    }

    static MicroSecondDate later(MicroSecondDate a, MicroSecondDate b) {
        return a.getMicroSecondTime() >= b.getMicroSecondTime() ? a : b;
    }
}
