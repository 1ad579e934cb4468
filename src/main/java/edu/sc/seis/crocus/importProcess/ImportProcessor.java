package edu.sc.seis.crocus.importProcess;

import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import edu.sc.seis.crocus.cassandra.NSLCDay;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.List;

/**
 * Further work on a batch of records of one channel-day, done by CrocusWriter after the batch is stored.
 */
public interface ImportProcessor {

    /**
     * Called once per stored batch, and every record in drList belongs to rowKey's channel and
     * day. A ConnectionException is left to the writer.
     */
    public void processDataRecords(NSLCDay rowKey, List<DataRecord> drList) throws ConnectionException;
}
