/*
 * Reads one channel's time window from the mseed column family by walking its UTC day rows in
 * order. The central process method first looks back for the last column with the same prefix that
 * starts before the window, and keeps it only if that column's end lies past begin; it then pages
 * through each day row from begin to end. The other public methods build on it: extract collects
 * DataRecords, the record-level process decodes columns through the shared factory, and coverage
 * and noCoverage turn columns into time ranges. configureContext supplies a started keyspace.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolType;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.RowQuery;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.crocus.cassandra.timedData.AbstractCoverage;
import edu.sc.seis.crocus.cassandra.timedData.Coverage;
import edu.sc.seis.crocus.cassandra.timedData.MiniSeedTimedData;
import edu.sc.seis.crocus.cassandra.timedData.NoCoverage;
import edu.sc.seis.crocus.cassandra.timedData.TimedData;
import edu.sc.seis.crocus.cassandra.timedData.TimedDataFactory;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the columns of one channel and time window from the mseed column family. A column that starts
 * before the window, even in the previous day's row, but reaches into it belongs to the window.
 */
public class SimpleExtract {

    public SimpleExtract(Keyspace keyspace) {
        this.keyspace = keyspace;
    }

    /**
     * Builds and starts the context from crocus.clustername, crocus.keyspace and crocus.hostport.
     */
    public static AstyanaxContext<Keyspace> configureContext(Properties props) {
        AstyanaxContext<Keyspace> context = new AstyanaxContext.Builder().forCluster(props.getProperty("crocus.clustername",
                                                                                                       "Crocus"))
                .forKeyspace(props.getProperty("crocus.keyspace", "crocus"))
                .withAstyanaxConfiguration(new AstyanaxConfigurationImpl().setDiscoveryType(NodeDiscoveryType.RING_DESCRIBE)
                                                   .setConnectionPoolType(ConnectionPoolType.TOKEN_AWARE))
                .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("MyConnectionPool").setPort(9160)
                                                         .setMaxConnsPerHost(10)
                                                         .setSeeds(props.getProperty("crocus.hostport", "127.0.0.1:9160")))
                .withConnectionPoolMonitor(new CountingConnectionPoolMonitor())
                .buildKeyspace(ThriftFamilyFactory.getInstance());
        // The context must be started before its keyspace serves queries; nothing here shuts it
        // down.
        context.start();
        return context;
    }

    /** The stored spans with data that overlap the window. */
    public List<MicroSecondTimeRange> coverage(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end)
            throws SeedFormatException, IOException {
        return ranges(Coverage.COVERAGE_PREFIX, net, sta, loc, chan, begin, end);
    }

    /** The stored spans known to have no data that overlap the window. */
    public List<MicroSecondTimeRange> noCoverage(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end)
            throws SeedFormatException, IOException {
        return ranges(NoCoverage.NO_COVERAGE_PREFIX, net, sta, loc, chan, begin, end);
    }

    /** The stored records that overlap the window, in time order. */
    public List<DataRecord> extract(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end)
            throws SeedFormatException {
        final List<DataRecord> out = new ArrayList<DataRecord>();
        try {
            process(net, sta, loc, chan, begin, end, new DataRecordProcessor() {

                public void doFirst() {}

                public boolean process(DataRecord dr) {
                    // List.add returns true, so every record is accepted and the run never stops
                    // early.
                    return out.add(dr);
                }

                public void doLast() {}
            });
        } catch(IOException e) {
            // IO failures are rethrown unchecked here, so extract declares only
            // SeedFormatException.
            throw new RuntimeException("unable to extract data records", e);
        }
        return out;
    }

    /**
     * Hands the stored records of the window to processor in time order.
     */
    public void process(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end, final DataRecordProcessor processor)
            throws SeedFormatException, IOException {
        process(net, sta, loc, chan, begin, end, MiniSeedTimedData.MSEED_PREFIX, new ColumnProcessor<PrefixedDate>() {

            public boolean process(Column<PrefixedDate> col) {
                try {
                    // Columns under the mseed prefix are cast to MiniSeedTimedData, and the record
                    // is unwrapped before the caller's processor sees it.
                    return processor.process(((MiniSeedTimedData)factory.extract(col)).getDataRecord());
                } catch(CrocusExtractionException e) {
                    logger.warn("unable to read data record " + col.getName(), e);
                    // A column that fails to decode is logged, and returning false ends the whole
                    // run, not just this column.
                    return false;
                }
            }

            public void doFirst() {
                processor.doFirst();
            }

            public void doLast() {
                processor.doLast();
            }
        });
    }

    /**
     * Hands the columns with prefix of the window to processor in time order: doFirst just before the first
     * one, doLast always at the end; a false from process stops the run.
     */
    public void process(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end, String prefix, ColumnProcessor<PrefixedDate> processor)
            throws SeedFormatException, IOException {
        try {
            // This flag makes doFirst fire exactly once, just before the first column handed on,
            // whether the look-back or the row scan supplies it. With no columns at all, doFirst
            // never fires, but doLast still does.
            boolean first = true;
            Column<PrefixedDate> earlier = lastBefore(net, sta, loc, chan, begin, prefix);
            // Example: a column starting at 23:59:50 the day before, ending at 00:00:20, is kept
            // for a window that begins at midnight. A column ending exactly at begin is dropped.
            if(earlier != null && endOf(earlier).after(begin)) {
                first = false;
                processor.doFirst();
                if(!processor.process(earlier)) {
                    return;
                }
            }
            // Row scans ask only for columns starting within begin to end inclusive, so the
            // look-back column, which starts before begin, is never handed on twice.
            for(NSLCDay rowKey : NSLCDay.calcRowKeys(net, sta, loc, chan, begin, end)) {
                RowQuery<NSLCDay, PrefixedDate> query = keyspace.prepareQuery(MSeedColumnFamilyUtil.getMSeedColFamilyDef())
                        .getKey(rowKey)
                        .autoPaginate(true)
                        .withColumnRange(MSeedColumnFamilyUtil.prefixedDateSerializer.buildRange()
                                .withPrefix(prefix)
                                .greaterThanEquals(begin)
                                .lessThanEquals(end)
                                .limit(PAGE_SIZE)
                                .build());
                ColumnList<PrefixedDate> columns;
                // With autoPaginate, each execute returns the next page of at most PAGE_SIZE
                // columns, and an empty page marks the end of that row.
                while(!(columns = query.execute().getResult()).isEmpty()) {
                    for(Column<PrefixedDate> c : columns) {
                        if(first) {
                            first = false;
                            processor.doFirst();
                        }
                        // A false return leaves the remaining columns and rows unread; doLast
                        // still runs.
                        if(!processor.process(c)) {
                            return;
                        }
                    }
                }
            }
        } catch(ConnectionException e) {
            // Cassandra connection failures reach callers as IOException.
            throw new IOException(e);
        } finally {
            // Runs on every path: normal end, early stop and exceptions.
            processor.doLast();
        }
    }

    public List<MicroSecondTimeRange> ranges(String prefix, String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end)
            throws SeedFormatException, IOException {
        final List<Column<PrefixedDate>> columns = new ArrayList<Column<PrefixedDate>>();
        // All columns are collected before any is converted. A column that fails to decode
        // therefore throws out of this method with nothing returned, and each column must decode
        // to an AbstractCoverage.
        process(net, sta, loc, chan, begin, end, prefix, new ColumnProcessor<PrefixedDate>() {

            public boolean process(Column<PrefixedDate> col) {
                return columns.add(col);
            }

            public void doFirst() {}

            public void doLast() {}
        });
        List<MicroSecondTimeRange> out = new ArrayList<MicroSecondTimeRange>();
        for(Column<PrefixedDate> c : columns) {
            out.add(((AbstractCoverage)toTimedData(c)).getRange());
        }
        return out;
    }

    /**
     * The last column with prefix that starts before begin, from begin's day or the day before.
     */
    Column<PrefixedDate> lastBefore(String net, String sta, String loc, String chan, MicroSecondDate begin, String prefix)
            throws ConnectionException {
        // Steps back to the midnight that opens the previous day, so the key list covers the
        // previous day and begin's own day. After reversing, begin's day is searched first.
        Calendar dayBefore = NSLCDay.dayStart(begin);
        dayBefore.add(Calendar.DAY_OF_YEAR, -1);
        List<NSLCDay> rowKeys = NSLCDay.calcRowKeys(net, sta, loc, chan, new MicroSecondDate(dayBefore.getTime()), begin);
        Collections.reverse(rowKeys);
        for(NSLCDay rowKey : rowKeys) {
            // A reversed range with limit 1 returns only the latest column with this prefix that
            // starts strictly before begin.
            ColumnList<PrefixedDate> columns = keyspace.prepareQuery(MSeedColumnFamilyUtil.getMSeedColFamilyDef())
                    .getKey(rowKey)
                    .withColumnRange(MSeedColumnFamilyUtil.prefixedDateSerializer.buildRange()
                            .withPrefix(prefix)
                            .lessThan(begin)
                            .reverse()
                            .limit(1)
                            .build())
                    .execute()
                    .getResult();
            if(!columns.isEmpty()) {
                return columns.getColumnByIndex(0);
            }
        }
        // Returns null when neither day holds such a column. Rows older than the previous day are
        // not searched.
        return null;
    }

    Date endOf(Column<PrefixedDate> col) throws SeedFormatException, IOException {
        TimedData td = toTimedData(col);
        if(td instanceof MiniSeedTimedData) {
            // A record's end is taken as the start time its next record would have.
            return ((MiniSeedTimedData)td).getDataRecord().getHeader().getPredictedNextStartBtime().convertToCalendar().getTime();
        }
        return ((AbstractCoverage)td).getEndTime();
    }

    TimedData toTimedData(Column<PrefixedDate> col) throws SeedFormatException, IOException {
        try {
            return factory.extract(col);
        } catch(CrocusExtractionException e) {
            // A SEED format problem is rethrown as itself, so callers can tell bad data apart from
            // other failures.
            if(e.getCause() instanceof SeedFormatException) {
                throw (SeedFormatException)e.getCause();
            }
            throw new IOException(e);
        }
    }

    Keyspace keyspace;

    TimedDataFactory factory = TimedDataFactory.getDefaultFactory();

    /**
     * Page size for the row scans; the look-back query asks for a single column.
     */
    static final int PAGE_SIZE = 100;

    private static final Logger logger = LoggerFactory.getLogger(SimpleExtract.class);
}
