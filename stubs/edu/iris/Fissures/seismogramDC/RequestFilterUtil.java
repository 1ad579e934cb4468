// Stand-in written for this project from its callers: printing request filters and grouping them by channel.
package edu.iris.Fissures.seismogramDC;

import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.network.ChannelIdUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestFilterUtil {

    public static String toString(RequestFilter rf) {
        return ChannelIdUtil.toStringNoDates(rf.channel_id) + " " + rf.start_time.date_time + " "
                + rf.end_time.date_time;
    }

    public static String toString(RequestFilter[] rf) {
        return toString(Arrays.asList(rf));
    }

    /** @return one filter a line */
    public static String toString(List<RequestFilter> rf) {
        StringBuilder out = new StringBuilder();
        for(RequestFilter r : rf) {
            out.append(toString(r)).append("\n");
        }
        return out.toString();
    }

    /** @return the filters keyed by ChannelIdUtil.toStringNoDates, in the order first seen */
    public static Map<String, List<RequestFilter>> splitByChannel(List<RequestFilter> rf) {
        Map<String, List<RequestFilter>> out = new LinkedHashMap<String, List<RequestFilter>>();
        for(RequestFilter r : rf) {
            out.computeIfAbsent(ChannelIdUtil.toStringNoDates(r.channel_id), k -> new ArrayList<RequestFilter>()).add(r);
        }
        return out;
    }
}
