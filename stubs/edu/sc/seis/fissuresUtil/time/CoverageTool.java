// Stand-in written for this project from its callers: finds the parts of requests that no time range covers.
package edu.sc.seis.fissuresUtil.time;

import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CoverageTool {

    /** @return for each filter, one filter of the same channel per uncovered stretch of its window */
    public static RequestFilter[] notCovered(RequestFilter[] filters, MicroSecondTimeRange[] ranges) {
        List<MicroSecondTimeRange> merged = ReduceTool.mergeMicroSecondTimeRange(Arrays.asList(ranges));
        List<RequestFilter> out = new ArrayList<RequestFilter>();
        for(RequestFilter rf : filters) {
            MicroSecondDate cursor = new MicroSecondDate(rf.start_time);
            MicroSecondDate end = new MicroSecondDate(rf.end_time);
            for(MicroSecondTimeRange r : merged) {
                if(r.getEndTime().getMicroSecondTime() <= cursor.getMicroSecondTime()
                        || r.getBeginTime().getMicroSecondTime() >= end.getMicroSecondTime()) {
                    continue;
                }
                if(r.getBeginTime().getMicroSecondTime() > cursor.getMicroSecondTime()) {
                    out.add(new RequestFilter(rf.channel_id, cursor.getFissuresTime(),
                                              r.getBeginTime().getFissuresTime()));
                }
                cursor = r.getEndTime();
            }
            if(cursor.getMicroSecondTime() < end.getMicroSecondTime()) {
                out.add(new RequestFilter(rf.channel_id, cursor.getFissuresTime(), end.getFissuresTime()));
            }
        }
        return out.toArray(new RequestFilter[0]);
    }
}
