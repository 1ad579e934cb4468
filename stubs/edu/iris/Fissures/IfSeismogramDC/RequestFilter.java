// Stand-in written for this project from its callers: the Fissures IDL request for one channel and time window.
package edu.iris.Fissures.IfSeismogramDC;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.Time;

public class RequestFilter {

    public RequestFilter(ChannelId channel_id, Time start_time, Time end_time) {
        this.channel_id = channel_id;
        this.start_time = start_time;
        this.end_time = end_time;
    }

    public ChannelId channel_id;

    public Time start_time;

    public Time end_time;
}
