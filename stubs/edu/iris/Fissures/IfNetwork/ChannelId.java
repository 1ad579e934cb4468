// Stand-in written for this project from its callers: the Fissures IDL channel id.
package edu.iris.Fissures.IfNetwork;

import edu.iris.Fissures.Time;

public class ChannelId {

    public ChannelId(NetworkId network_id, String station_code, String site_code, String channel_code, Time begin_time) {
        this.network_id = network_id;
        this.station_code = station_code;
        this.site_code = site_code;
        this.channel_code = channel_code;
        this.begin_time = begin_time;
    }

    public NetworkId network_id;

    public String station_code;

    public String site_code;

    public String channel_code;

    public Time begin_time;
}
