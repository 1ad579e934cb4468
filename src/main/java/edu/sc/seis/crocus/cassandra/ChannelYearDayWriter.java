/*
 * Records which year-days have data for each channel (NSLC) by writing empty columns into the
 * "channelyearday" column family, with the year-day as the column name and a TTL. The constructor
 * loads an in-memory map of channel to year-days from Cassandra, and a daemon timer replaces that
 * map every 30 minutes. processDataRecords uses the map to skip writes for days already recorded.
 * The map reference is swapped and read under the writer's monitor. legacyLoad rebuilds the family
 * by scanning every row of the miniSEED column family.
 */
package edu.sc.seis.crocus.cassandra;

import com.google.common.base.Function;
import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.recipes.reader.AllRowsReader;
import com.netflix.astyanax.retry.ExponentialBackoff;
import com.netflix.astyanax.serializers.AnnotatedCompositeSerializer;
import com.netflix.astyanax.serializers.IntegerSerializer;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.crocus.importProcess.ImportProcessor;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelYearDayWriter implements ImportProcessor {

    /**
     * timeToLiveSeconds is unboxed in the addition below, so it must not be null.
     */
    public ChannelYearDayWriter(AstyanaxContext<Keyspace> context, Integer timeToLiveSeconds) throws Exception {
        this.context = context;
        // channel-day entries live one day longer than the data itself
        this.timeToLiveSeconds = timeToLiveSeconds + 86400;
        // A daemon timer does not keep the JVM alive. Its first run comes 30 minutes after
        // construction, then it repeats every 30 minutes (1,800,000 ms).
        Timer t = new Timer("Channel MetaData Reloader", true);
        t.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    HashMap<NSLC, List<Integer>> newchanDays = ChannelYearDayWriter.loadFromCassandra( context.getClient());
                    // Locks the writer, the same monitor that processDataRecords reads the map under.
                    synchronized(ChannelYearDayWriter.this) {
                        chanDays = newchanDays;
                    }
                } catch(Exception e) {
                    // A failed reload keeps the previous map in place.
                    logger.warn("Unable to load all channels", e);
                }
            }}, 30 * 60 * 1000, 30 * 60 * 1000);
        try {
            synchronized(this) {
            // The first load runs synchronously, so a writer is only returned with a populated
            // map.
            chanDays = ChannelYearDayWriter.loadFromCassandra( context.getClient());
            }
        } catch(Exception e) {
            // no writer is made, so nothing is left to reload for
            t.cancel();
            throw e;
        }
    }

    /**
     * Rebuilds the year-day columns from the miniSEED rows, shortening each TTL by the time since
     * that day began, so entries expire as if written on their own day. With timeToLiveSeconds
     * 2,678,400, a day that began 176,400 s ago gets a TTL of 2,678,400 - 176,400 = 2,502,000.
     */
    public void legacyLoad(Keyspace keyspace) throws Exception {
        MicroSecondDate now = ClockUtil.now();
        // The calendar starts at midnight GMT today; only year and day-of-year are changed per
        // entry below, keeping the midnight time.
        Calendar cal = Calendar.getInstance(MSeedColumnFamilyUtil.GMT_TIMEZONE);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND,  0);
        HashMap<NSLC, List<Integer>> acMap= bruteForceLoadAllChannels(keyspace);
        // The in-memory map then matches what this method writes.
        chanDays = acMap;
        MutationBatch m = keyspace.prepareMutationBatch().withRetryPolicy(new ExponentialBackoff(100, 3));
        for(NSLC nslc: acMap.keySet()) {
            List<Integer> yearDayList = acMap.get(nslc);
            ColumnListMutation<Integer> batch = m.withRow(getColFamilyDef(), nslc);
            for(Integer yd: yearDayList) {
                // year day is encoded as year * 1000 + day of year
                cal.set(Calendar.YEAR, yd / 1000);
                cal.set(Calendar.DAY_OF_YEAR, yd % 1000);
                int ttl = timeToLiveSeconds - (int)now.subtract(new MicroSecondDate(cal.getTime())).getValue(UnitImpl.SECOND);
                batch = batch.putEmptyColumn(yd, ttl);
            }
            
        }
        // All channels go out in one batch, executed once after the loop.
        m.execute();
    }
    
    /**
     * Scans every row of the miniSEED family, whose keys are NSLCDay, and collects each row's
     * year-day under its channel. The column range with count 0 asks for no columns, so only row
     * keys are read.
     */
    public HashMap<NSLC, List<Integer>> bruteForceLoadAllChannels(Keyspace keyspace) throws Exception {
        logger.info("Loading all channel days.");
        final HashMap<NSLC, List<Integer>> newChanDays = new HashMap<NSLC, List<Integer>>();
        new AllRowsReader.Builder<NSLCDay, PrefixedDate>(keyspace, MSeedColumnFamilyUtil.getMSeedColFamilyDef())
        .withColumnRange(null, null, false, 0).withPartitioner(null)
        .forEachRow(new Function<Row<NSLCDay, PrefixedDate>, Boolean>() {

            @Override
            public Boolean apply(Row<NSLCDay, PrefixedDate> row) {
                NSLCDay nslcDay = row.getKey();
                NSLC key = nslcDay.getNSLC();
                // The row callback may run on several reader threads, so the shared map is guarded
                // by its own lock.
                synchronized(newChanDays) {
                    if(!newChanDays.containsKey(key)) {
                        newChanDays.put(key, new ArrayList<Integer>());
                    }
                    newChanDays.get(key).add(nslcDay.getYearDay());
                }
                // Returning true continues the scan.
                return true;
            }}).build().call();
        logger.info("Finished loading all channel days.");
        return newChanDays;
    }
    
    @Override
    public void processDataRecords(NSLCDay rowKey, List<DataRecord> drList) throws ConnectionException {
        NSLC nslc = rowKey.getNSLC();
        Keyspace keyspace = context.getClient();
        HashMap<NSLC, List<Integer>> myChanDays;
        synchronized(this) {
            // A snapshot of the reference is taken under the lock that the timer swaps it under.
            myChanDays = chanDays;
        }
        if(! myChanDays.containsKey(nslc) || !myChanDays.get(nslc).contains(rowKey.yearDay)) {
            MutationBatch m = keyspace.prepareMutationBatch().withRetryPolicy(new ExponentialBackoff(100, 3));
            ColumnListMutation<Integer> batch = m.withRow(getColFamilyDef(), nslc);
            batch = batch.putEmptyColumn(rowKey.yearDay, timeToLiveSeconds);
            m.execute();
            if(!myChanDays.containsKey(nslc)) {
                myChanDays.put(nslc,  new ArrayList<Integer>());
            }
            myChanDays.get(nslc).add(rowKey.yearDay);
        }
    }
    
    /**
     * Reads every row and every column name of channelyearday; the column names are the year-days.
     * A row with no columns still gets an empty list. Being static, it serves both the constructor
     * and the timer before and after the instance map exists.
     */
    public static HashMap<NSLC, List<Integer>> loadFromCassandra(Keyspace keyspace) throws Exception {
        logger.info("Loading all channel days.");
        final HashMap<NSLC, List<Integer>> newChanDays = new HashMap<NSLC, List<Integer>>();
        new AllRowsReader.Builder<NSLC, Integer>(keyspace, getColFamilyDef()).withPartitioner(null)
        .forEachRow(new Function<Row<NSLC, Integer>, Boolean>() {

            @Override
            public Boolean apply(Row<NSLC, Integer> row) {
                NSLC nslc = row.getKey();
                synchronized(newChanDays) {
                    if(!newChanDays.containsKey(nslc)) {
                        newChanDays.put(nslc, new ArrayList<Integer>());
                    }
                    List<Integer> colKeys = newChanDays.get(nslc);
                    for(Column<Integer> col: row.getColumns()) {
                        colKeys.add(col.getName());
                    }
                    
                }
                return true;
            }}).build().call();
        logger.info("Finished loading all channel days.");
        return newChanDays;
    }

    public static ColumnFamily<NSLC, Integer> getColFamilyDef() {
        return CF_DEF;
    }

    static final AnnotatedCompositeSerializer<NSLC> nsclSerializer = new AnnotatedCompositeSerializer<NSLC>(NSLC.class);

    public static final String CF_NAME = "channelyearday";

    /**
     * Rows are keyed by the NSLC composite and columns by the Integer year-day; the values are
     * empty.
     */
    static final ColumnFamily<NSLC, Integer> CF_DEF = new ColumnFamily<NSLC, Integer>(CF_NAME,
                                                                                          nsclSerializer,
                                                                                          IntegerSerializer.get());
    HashMap<NSLC, List<Integer>> chanDays;
    
    AstyanaxContext<Keyspace> context;
    Integer timeToLiveSeconds;
    private static final Logger logger = LoggerFactory.getLogger(ChannelYearDayWriter.class);
}
