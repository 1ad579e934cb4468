package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;

import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.MSeedTestData;
import edu.sc.seis.crocus.importProcess.ImportProcessor;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/** The store the tests run against (crocus.properties' defaults) and records put into it as CrocusWriter does. */
public class StoreTestSupport {

    /**
     * Made once and shared by all tests; synchronized so that parallel callers do not make two.
     */
    public static synchronized AstyanaxContext<Keyspace> context() {
        if(context == null) {
            // Empty properties, so the context uses crocus.properties' defaults.
            context = SimpleExtract.configureContext(new Properties());
        }
        return context;
    }

    /** Stores the records of one channel-day as the writer does, kept for two days. */
    public static void store(DataRecord... drs) throws Exception {
        // The row key comes from the first record, so all records given must belong to its
        // channel-day.
        new CrocusWriter(context(), new DataRecordQueue(), TTL, new ArrayList<ImportProcessor>())
                .outputToCassandra(new NSLCDay(drs[0]), Arrays.asList(drs));
    }

    /** n contiguous records of 10 samples at 1 sps of XX.sta..BHZ, from start. */
    public static DataRecord[] records(String sta, Date start, int n) throws Exception {
        DataRecord[] out = new DataRecord[n];
        for(int i = 0; i < n; i++) {
            // Records are 10 s apart, 10 samples at 1 sps, so each starts where the last ends; the
            // first and last samples i and -i differ from record to record.
            out[i] = MSeedTestData.dataRecord("XX", sta, "", "BHZ", new Date(start.getTime() + i * 10000L), 1, new int[] {i, 1, 2, 3, 4, 5, 6, 7, 8, -i});
        }
        return out;
    }

    /** Midnight UTC at the start of today, so test data stays recent. */
    public static Date today() {
        return NSLCDay.dayStart(new Date()).getTime();
    }

    public static Date at(Date base, long seconds) {
        return new Date(base.getTime() + seconds * 1000);
    }

    /**
     * In seconds: 2 * 86400 = 172800, two days.
     */
    public static final int TTL = 2 * 86400;

    static AstyanaxContext<Keyspace> context;
}
