// Stand-in written for this project from its callers: a bounded FIFO of records, handed out one channel-day at a time.
package edu.sc.seis.cormorant.seismogram;

import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** All methods are synchronized on the queue; adding notifies every thread waiting on it. */
public class DataRecordQueue {

    public DataRecordQueue() {
        this(10000);
    }

    public DataRecordQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    /** Waits while the queue is full. */
    public synchronized void addWork(DataRecord dr) {
        try {
            while(isQueueFull()) {
                wait(100);
            }
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        addWorkNoWait(dr);
    }

    /** Adds even when the queue is full. */
    public synchronized void addWorkNoWait(DataRecord dr) {
        queue.add(dr);
        notifyAll();
    }

    /**
     * Removes the first record and every queued record of the same channel and UTC day. Does not
     * notify.
     *
     * @return those records in start time order, empty if the queue is
     */
    public synchronized List<DataRecord> getWork() {
        List<DataRecord> out = new ArrayList<DataRecord>();
        if(queue.isEmpty()) {
            return out;
        }
        String key = channelDay(queue.getFirst());
        for(Iterator<DataRecord> it = queue.iterator(); it.hasNext();) {
            DataRecord dr = it.next();
            if(channelDay(dr).equals(key)) {
                out.add(dr);
                it.remove();
            }
        }
        out.sort(Comparator.comparingLong(dr -> FissuresConvert.getMicroSecondTime(dr.getHeader().getStartBtime())
                .getMicroSecondTime()));
        return out;
    }

    public synchronized int getSize() {
        return queue.size();
    }

    public synchronized boolean isQueueFull() {
        return queue.size() >= maxSize;
    }

    static String channelDay(DataRecord dr) {
        DataHeader h = dr.getHeader();
        return h.getNetworkCode().trim() + "." + h.getStationIdentifier().trim() + "." + h.getLocationIdentifier().trim()
                + "." + h.getChannelIdentifier().trim() + " " + h.getStartBtime().year + " " + h.getStartBtime().jday;
    }

    private final LinkedList<DataRecord> queue = new LinkedList<DataRecord>();

    private final int maxSize;
}
