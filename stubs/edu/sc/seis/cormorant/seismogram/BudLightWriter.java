// Stand-in written for this project from its callers: the writer thread that stores records from its queue.
package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;

public interface BudLightWriter extends Runnable {

    DataRecordQueue getQueue();

    /** Records that the channel has no data in the range. */
    void sendNoDataToCache(ChannelId channel_id, MicroSecondTimeRange range);
}
