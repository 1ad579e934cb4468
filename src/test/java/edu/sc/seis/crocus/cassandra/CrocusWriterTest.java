/*
 * Tests CrocusWriter through the store. The first test queues records out of time order to a
 * writer thread, waits until the writer is done, and checks the stored records, the coverage spans
 * and the channel-day list. The other tests check that coverage spans are cut even when records
 * are contiguous, and that a no-data span crossing midnight is split between two day rows. Rows
 * left by earlier runs are deleted first where the assertions expect exact lists.
 */
package edu.sc.seis.crocus.cassandra;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.netflix.astyanax.MutationBatch;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.MSeedTestData;
import edu.sc.seis.crocus.importProcess.ImportProcessor;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CrocusWriterTest {

    @Test
    public void queuedRecordsBecomeDataCoverageAndChannelDayColumns() throws Exception {
        Date start = at(today(), 1800);
        DataRecord[] drs = records("WRT1", start, 2);
        DataRecord afterGap = records("WRT1", at(start, 60), 1)[0];
        // starts a fifth of a sample after afterGap's predicted end
        DataRecord withinASample = records("WRT1", new Date(at(start, 70).getTime() + 200), 1)[0];
        NSLCDay rowKey = new NSLCDay(drs[0]);
        // what earlier runs left: spans, and channel-days of other days
        MutationBatch m = context().getClient().prepareMutationBatch();
        m.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), rowKey).delete();
        m.withRow(ChannelYearDayWriter.getColFamilyDef(), rowKey.getNSLC()).delete();
        m.execute();
        // queued before the writer starts, so that it takes them as one batch
        DataRecordQueue queue = new DataRecordQueue();
        // The records are queued newest first, and the spans asserted below are still expected in
        // time order.
        for(DataRecord dr : new DataRecord[] {withinASample, afterGap, drs[1], drs[0]}) {
            queue.addWork(dr);
        }
        ChannelYearDayWriter cydw = new ChannelYearDayWriter(context(), TTL);
        CrocusWriter crocusWriter = new CrocusWriter(context(), queue, TTL, Collections.<ImportProcessor>singletonList(cydw));
        Thread writer = new Thread(crocusWriter);
        // As a daemon thread, the writer cannot keep the JVM running after the test ends.
        writer.setDaemon(true);
        writer.start();
        synchronized(queue) {
            // Both conditions are rechecked after every wake-up, so waking while work is still
            // queued or being written only waits again.
            while(queue.getSize() > 0 || crocusWriter.isWriting()) {
                queue.wait();
            }
        }
        SimpleExtract extract = new SimpleExtract(context().getClient());
        MicroSecondDate begin = new MicroSecondDate(start), end = new MicroSecondDate(at(start, 100));
        assertEquals(4, extract.extract("XX", "WRT1", "", "BHZ", begin, end).size());
        // contiguous records, and those less than a sample apart, are joined into one span; the gap starts another
        assertEquals(Arrays.asList(new MicroSecondTimeRange(begin, new MicroSecondDate(at(start, 20))),
                                   new MicroSecondTimeRange(new MicroSecondDate(at(start, 60)), new MicroSecondDate(new Date(at(start, 80).getTime() + 200)))),
                     extract.coverage("XX", "WRT1", "", "BHZ", begin, end));
        // The channel's channel-day row was deleted first, so today's year-day is expected to be
        // the only entry.
        assertEquals(Collections.singletonList(rowKey.getYearDay()), ChannelYearDayWriter.loadFromCassandra(context().getClient()).get(rowKey.getNSLC()));
    }

    @Test
    public void coverageSpansCloseAtMaxCoverage() throws Exception {
        Date start = at(today(), 3600);
        // 100 samples at 0.01 sps: each record spans 10000 s, more than MAX_COVERAGE
        DataRecord first = MSeedTestData.dataRecord("XX", "WRT2", "", "BHZ", start, 0.01f, new int[100]);
        DataRecord second = MSeedTestData.dataRecord("XX", "WRT2", "", "BHZ", at(start, 10000), 0.01f, new int[100]);
        // store places both records in the row of the first record's day. 01:00 + 10000 s is
        // 03:46:40, which is still the same day.
        store(first, second);
        List<MicroSecondTimeRange> coverage = new SimpleExtract(context().getClient()).coverage("XX", "WRT2", "", "BHZ", new MicroSecondDate(start), new MicroSecondDate(at(start, 20000)));
        assertEquals(Arrays.asList(new MicroSecondTimeRange(new MicroSecondDate(start), new MicroSecondDate(at(start, 10000))),
                                   new MicroSecondTimeRange(new MicroSecondDate(at(start, 10000)), new MicroSecondDate(at(start, 20000)))),
                     coverage);
    }

    @Test
    public void noDataIsSplitAtMidnightIntoEachDaysRow() throws Exception {
        Date midnight = today();
        MicroSecondDate begin = new MicroSecondDate(at(midnight, -600)), end = new MicroSecondDate(at(midnight, 600));
        // The location is written as two spaces but queried as "", so the two have to name the
        // same channel.
        ChannelId chan = new ChannelId(new NetworkId("XX", begin.getFissuresTime()), "WRT3", "  ", "BHZ", begin.getFissuresTime());
        new CrocusWriter(context(), new DataRecordQueue()).sendNoDataToCache(chan, new MicroSecondTimeRange(begin, end));
        MicroSecondDate midnightMS = new MicroSecondDate(midnight);
        assertEquals(Arrays.asList(new MicroSecondTimeRange(begin, midnightMS), new MicroSecondTimeRange(midnightMS, end)),
                     new SimpleExtract(context().getClient()).noCoverage("XX", "WRT3", "", "BHZ", begin, end));
    }
}
