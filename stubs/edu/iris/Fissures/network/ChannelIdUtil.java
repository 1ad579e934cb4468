// Stand-in written for this project from its callers: printing a channel id.
package edu.iris.Fissures.network;

import edu.iris.Fissures.IfNetwork.ChannelId;

public class ChannelIdUtil {

    /** @return NET.STA.LOC.CHAN */
    public static String toStringNoDates(ChannelId id) {
        return id.network_id.network_code + "." + id.station_code + "." + id.site_code + "." + id.channel_code;
    }
}
