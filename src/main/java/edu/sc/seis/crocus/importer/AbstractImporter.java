package edu.sc.seis.crocus.importer;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;

import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.cassandra.ChannelYearDayWriter;
import edu.sc.seis.crocus.cassandra.CrocusWriter;
import edu.sc.seis.crocus.importProcess.ImportProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Shared set up for the programs that put records into the store: the time to live from the
 * properties, and a writer on its own queue and thread.
 */
public abstract class AbstractImporter {

    /**
     * PREFIX.daystolive as seconds, or null when it is not set (no expiry).
     */
    public static Integer extractTTL(Properties props, String prefix) {
        // A missing key means no expiry. A value that is not a number throws
        // NumberFormatException.
        String days = props.getProperty(prefix + ".daystolive");
        if(days == null) {
            return null;
        }
        // For example, "30" gives 2,592,000 seconds. The product fits an int only up to 24855
        // days.
        return Integer.parseInt(days.trim()) * 86400;
    }

    /**
     * A writer on a new queue that also records the channel-days it stores, so that they show on
     * /allchannels.
     */
    public static CrocusWriter setUpCrocusWriter(AstyanaxContext<Keyspace> context, Integer ttl) throws Exception {
        List<ImportProcessor> processors = new ArrayList<ImportProcessor>();
        // The channel-day writer gets the same ttl as the record writer.
        processors.add(new ChannelYearDayWriter(context, ttl));
        return new CrocusWriter(context, new DataRecordQueue(), ttl, processors);
    }

    /**
     * Runs the writer on a daemon thread, so it does not keep the JVM alive.
     */
    public static Thread startCrocusWriter(CrocusWriter writer) {
        Thread t = new Thread(writer, "CrocusWriter");
        // The JVM can exit with records still queued, so the caller must keep a non-daemon thread
        // running until they are written.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
