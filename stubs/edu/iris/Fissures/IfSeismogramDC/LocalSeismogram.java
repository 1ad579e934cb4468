// Stand-in written for this project from its callers: the Fissures IDL seismogram, only its channel id.
package edu.iris.Fissures.IfSeismogramDC;

import edu.iris.Fissures.IfNetwork.ChannelId;

public abstract class LocalSeismogram {

    public ChannelId channel_id;
}
