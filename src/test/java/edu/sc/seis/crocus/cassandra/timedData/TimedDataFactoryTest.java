/*
 * Writes one column of each of four TimedData kinds (MiniSeed, coverage, no-coverage and
 * TraceBuf2) into a single Cassandra row, reads the row back, and checks that the default
 * TimedDataFactory rebuilds each column as the matching type with its times and bytes intact. The
 * row is cleared first so that the read returns exactly these four columns. The assertions depend
 * on the order in which the store returns the columns, not on the order they were inserted.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.MSeedTestData;
import edu.sc.seis.crocus.cassandra.MSeedColumnFamilyUtil;
import edu.sc.seis.crocus.cassandra.NSLCDay;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.seisFile.earthworm.TraceBuf2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class TimedDataFactoryTest {

    @Test
    public void columnsBecomeTheirTimedDataByPrefix() throws Exception {
        Date start = at(today(), 120);
        byte[] mseed = MSeedTestData.record("XX", "TDF1", "", "BHZ", start, 1, new int[] {1, 2, 3});
        // The 72-byte TraceBuf2 header gets a start time ten seconds after start, which
        // read.get(2).getDate() checks below.
        ByteBuffer tb = ByteBuffer.allocate(72).putInt(1).putInt(2).putDouble(start.getTime() / 1000.0 + 10);
        tb.position(57);
        tb.put("s4".getBytes());
        List<TimedData> stored = new ArrayList<TimedData>();
        stored.add(new MiniSeedTimedData(MSeedTestData.dataRecord("XX", "TDF1", "", "BHZ", start, 1, new int[] {1, 2, 3})));
        stored.add(new Coverage(start, at(start, 3)));
        stored.add(new NoCoverage(at(start, 3), at(start, 10)));
        stored.add(new TraceBuf2TimedData(new TraceBuf2(tb.array())));
        // The year and day are fixed, so every run writes the same row.
        NSLCDay rowKey = new NSLCDay("XX", "TDF1", "", "BHZ", 2026, 1);
        // earlier days' runs wrote this row at other times
        MutationBatch clear = context().getClient().prepareMutationBatch();
        // Without this delete, extra columns would shift the list indexes asserted below.
        clear.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), rowKey).delete();
        clear.execute();
        MutationBatch m = context().getClient().prepareMutationBatch();
        for(TimedData td : stored) {
            m.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), rowKey).putColumn(td.getPrefixedDate(), td.toBytes(), TTL);
        }
        m.execute();
        TimedDataFactory factory = TimedDataFactory.getDefaultFactory();
        List<TimedData> read = new ArrayList<TimedData>();
        for(Column<PrefixedDate> c : context().getClient().prepareQuery(MSeedColumnFamilyUtil.getMSeedColFamilyDef()).getKey(rowKey).execute().getResult()) {
            // extract chooses the TimedData subclass from the column it is given.
            read.add(factory.extract(c));
        }
        // columns sort by prefix, then time
        assertEquals(Coverage.class, read.get(0).getClass());
        assertEquals(at(start, 3), ((Coverage)read.get(0)).getEndTime());
        assertEquals(NoCoverage.class, read.get(1).getClass());
        assertEquals(at(start, 10), ((NoCoverage)read.get(1)).getEndTime());
        // The TraceBuf2 column sorts before the MiniSeed one even though its time is ten seconds
        // later, so prefix outranks time.
        assertEquals(at(start, 10), read.get(2).getDate());
        assertArrayEquals(tb.array(), read.get(2).toBytes());
        assertArrayEquals(mseed, read.get(3).toBytes());
        assertEquals(start, read.get(3).getDate());
    }
}
