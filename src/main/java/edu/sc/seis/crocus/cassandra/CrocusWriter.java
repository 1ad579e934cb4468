/*
 * Runs a worker loop that drains batches of miniSEED DataRecords from a DataRecordQueue and stores
 * each batch as one row of the miniSEED column family, keyed by the NSLCDay of the batch's first
 * record. A batch is written as the records plus Coverage entries that merge contiguous records,
 * all with one TTL, and is then handed to each ImportProcessor. On a connection error the batch is
 * pushed back onto the queue unless the queue is full. The writing flag and the notifyAll on the
 * queue let a stopper waiting on the queue see when nothing is queued or in flight.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.TokenRangeOfflineException;
import com.netflix.astyanax.retry.ExponentialBackoff;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.cormorant.seismogram.BudLightWriter;
import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.CrocusException;
import edu.sc.seis.crocus.cassandra.timedData.AbstractCoverage;
import edu.sc.seis.crocus.cassandra.timedData.Coverage;
import edu.sc.seis.crocus.cassandra.timedData.MiniSeedTimedData;
import edu.sc.seis.crocus.cassandra.timedData.NoCoverage;
import edu.sc.seis.crocus.cassandra.timedData.TimedData;
import edu.sc.seis.crocus.importProcess.ImportProcessor;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrocusWriter implements BudLightWriter {

    public CrocusWriter(AstyanaxContext<Keyspace> context,
                        DataRecordQueue inQueue) {
        // This path sets no TTL and no import processors.
        this(context, inQueue, null, new ArrayList<ImportProcessor>());
    }

    public CrocusWriter(AstyanaxContext<Keyspace> context,
                        DataRecordQueue inQueue,
                        Integer timeToLiveSeconds,
                        List<ImportProcessor> importProcessors) {
        this.inQueue = inQueue;
        this.context = context;
        this.timeToLiveSeconds = timeToLiveSeconds;
        this.keyspace = context.getClient();
        // The processors are copied into the writer's own list, so later changes to the caller's
        // list do not reach it.
        this.importProcessors.addAll(importProcessors);
    }

    @Override
    public void run() {
        logger.info("crocus run "+inQueue.getSize());
        // The loop ends only when an exception reaches the outer catch, such as an interrupt
        // during wait or an IOException or CrocusException from the write.
        while(true) {
            try {
                if(inQueue.getSize() != 0) {
                    // set before the batch leaves the queue, so stop always sees it queued or being written
                    writing = true;
                    List<DataRecord> drList = inQueue.getWork();
                    try {
                        // An empty batch would throw here, reach the outer catch and end the loop.
                        NSLCDay rowKey = new NSLCDay(drList.get(0));
                        outputToCassandra(rowKey, drList);
                    } catch (TokenRangeOfflineException te) {
                        logger.error("TokenRangeOfflineException writing data records, send back to queue ("+inQueue.getSize()+"), first is "+drList.get(0));
                        // When the queue is full, the batch is dropped after the log line.
                        if(!inQueue.isQueueFull()) {
                            for(DataRecord dr: drList) {
                                inQueue.addWorkNoWait(dr);
                            }
                        }
                    } catch (ConnectionException te) {
                        logger.error("ConnectionException writing data records, send back to queue ("+inQueue.getSize()+"), first is "+drList.get(0));
                        if(!inQueue.isQueueFull()) {
                            for(DataRecord dr: drList) {
                                inQueue.addWorkNoWait(dr);
                            }
                        }
                    } finally {
                        // wakes CrocusController.stop, which waits until the queue is empty and no batch is being written
                        synchronized(inQueue) {
                            writing = false;
                            inQueue.notifyAll();
                        }
                    }
                    
                } else {
                    synchronized(inQueue) {
                        // Waits until notified on the queue; the queue must call notify when work
                        // is added or this thread stays blocked. Work added since the size check
                        // above is not waited for.
                        if(inQueue.getSize() == 0) {
                            inQueue.wait();
                        }
                    }
                }
            } catch(Exception e) {
                logger.error("exception", e);
                break;
            }
        }
    }
    


    public DataRecordQueue getQueue() {
        return inQueue;
    }

    /** True from taking a batch off the queue until it is stored or sent back. */
    public boolean isWriting() {
        return writing;
    }


    public Integer getTimeToLiveSeconds() {
        return timeToLiveSeconds;
    }
    
    /**
     * no data in channel for time range, so insert an entry
     * into cache with an "end" coverage. 
     */
    public void sendNoDataToCache(ChannelId channel_id, 
            MicroSecondTimeRange range) {
        try {
            // The range is split into one sub-range per NSLCDay row. Each row gets a NoCoverage
            // column named from its sub-range start, with the sub-range end time as the value.
            HashMap<NSLCDay, MicroSecondTimeRange> keySplits = NSLCDay.splitOverKeys(channel_id, range);
            MutationBatch m = keyspace.prepareMutationBatch();
            for (NSLCDay rowKey : keySplits.keySet()) {
                ColumnListMutation<PrefixedDate> batch = m.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), rowKey);
                NoCoverage noCoverage = new NoCoverage(keySplits.get(rowKey).getBeginTime(), keySplits.get(rowKey).getEndTime());
                batch.putColumn(noCoverage.getPrefixedDate(), noCoverage.getEndTime(), timeToLiveSeconds);
            }
            m.execute();
        } catch(ConnectionException e) {
            // The ConnectionException is wrapped unchecked, so callers need not declare it.
            throw new RuntimeException("unable to put nodata in cache", e);
        }
    }
    
    /**
     * Builds the column list for one row: one MiniSeedTimedData per record, plus Coverage spans
     * that merge records whose starts fall within one sample period of the current span's end. At
     * 20 samples/s the tolerance is 1000/20 = 50 ms. If a span ends at 10.000 s, a record starting
     * at 10.020 s extends it, while one starting at 10.100 s closes it and starts a new span.
     */
    protected void outputToCassandra(NSLCDay rowKey,
                                     List<DataRecord> drList)
        throws IOException, ConnectionException, CrocusException {
        // numRecords counts batches, not records, so this logs about once per thousand batches; a
        // failed batch is not counted.
        if (numRecords > 1000) {
            logger.debug("Save "+rowKey+" "+drList.size()+" out of queue="+inQueue.getSize());
            numRecords = 0;
        }
        Coverage currCoverage = null;
        List<TimedData> tdList = new ArrayList<TimedData>(drList.size());
        for(DataRecord dr: drList) {
            MiniSeedTimedData mstd = new MiniSeedTimedData(dr);
            tdList.add(mstd);
            Date drStart = mstd.getDate();
            Date drEnd = dr.getHeader().getPredictedNextStartBtime().convertToCalendar().getTime();
            if(currCoverage == null) {
                currCoverage = new Coverage(drStart, drEnd);
            } else {
                // contiguous records extend the current coverage, up to MAX_COVERAGE
                if(Math.abs(drStart.getTime()-currCoverage.getEndTime().getTime()) < 1000.0f/dr.getHeader().getSampleRate()) {
                    // A merge that would make the span longer than MAX_COVERAGE closes the current
                    // span and starts a new one at this record.
                    if(AbstractCoverage.MAX_COVERAGE.getValue(UnitImpl.MILLISECOND) < (drEnd.getTime() - currCoverage.getDate().getTime())) {
                        tdList.add(currCoverage);
                        currCoverage = new Coverage(drStart, drEnd);
                    } else {
                        currCoverage = new Coverage(currCoverage.getDate(), drEnd);
                    }
                } else {
                    tdList.add(currCoverage);
                    currCoverage = new Coverage(drStart, drEnd);
                }
            }
        }
        if(currCoverage != null) {
            tdList.add(currCoverage);
        }
        timedDataToCassandra(rowKey, tdList);
        // Processors run only after the row write succeeds; if it throws, they are skipped and the
        // batch goes back to the queue.
        for(ImportProcessor p: importProcessors) {
            p.processDataRecords(rowKey, drList);
        }
        numRecords++;
    }
    
    protected OperationResult<Void> timedDataToCassandra(NSLCDay rowKey, List<TimedData> tdList) throws CrocusException, IOException, ConnectionException {
        // One row mutation holds every column, retried with exponential backoff from a 100 ms base
        // for up to 3 attempts.
        MutationBatch m = keyspace.prepareMutationBatch().withRetryPolicy(new ExponentialBackoff(100, 3));
        ColumnListMutation<PrefixedDate> batch = m.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), rowKey);
        for(TimedData td: tdList) {
            batch = batch.putColumn(td.getPrefixedDate(), td.toBytes(), timeToLiveSeconds);
        }
        return m.execute();
    }
    
    public static final byte[] EMPTY_BYTES = new byte[0];
    
    Keyspace keyspace;

    Integer timeToLiveSeconds = null;
    
    AstyanaxContext<Keyspace> context;
    
    DataRecordQueue inQueue;

    int numRecords = 0;

    /**
     * Volatile, because isWriting reads it from other threads without the queue lock.
     */
    volatile boolean writing = false;


    List<ImportProcessor> importProcessors = new ArrayList<ImportProcessor>();


    public AstyanaxContext<Keyspace> getContext() {
        return context;
    }
    
    
    private static final Logger logger = LoggerFactory.getLogger(CrocusWriter.class);

}
