/*
 * Tests SimpleExtract on records that begin in the previous day's row, and the order in which a
 * DataRecordProcessor's doFirst, process and doLast are called when there is no data and when
 * process returns false.
 */
package edu.sc.seis.crocus.cassandra;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SimpleExtractTest {

    @Test
    public void aRecordFromThePreviousDayReachingIntoTheWindowBelongsToIt() throws Exception {
        // starts 5 s before midnight, in yesterday's row, and lasts 10 s
        DataRecord[] drs = records("SEX1", at(today(), -5), 1);
        store(drs);
        SimpleExtract extract = new SimpleExtract(context().getClient());
        List<DataRecord> found = extract.extract("XX", "SEX1", "", "BHZ", new MicroSecondDate(today()), new MicroSecondDate(at(today(), 60)));
        assertEquals(1, found.size());
        assertEquals(1, extract.coverage("XX", "SEX1", "", "BHZ", new MicroSecondDate(at(today(), 4)), new MicroSecondDate(at(today(), 60))).size());
        // but not a window that starts after it ended
        assertTrue(extract.extract("XX", "SEX1", "", "BHZ", new MicroSecondDate(at(today(), 5)), new MicroSecondDate(at(today(), 60))).isEmpty());
    }

    @Test
    public void aWindowWithNoDataOnlyEndsTheRun() throws Exception {
        final List<String> calls = new ArrayList<String>();
        new SimpleExtract(context().getClient()).process("XX", "NONE", "", "BHZ", new MicroSecondDate(today()), new MicroSecondDate(at(today(), 60)), new DataRecordProcessor() {

            public void doFirst() {
                calls.add("first");
            }

            public boolean process(DataRecord dr) {
                // List.add returns true, so this processor would ask for every record.
                return calls.add("record");
            }

            public void doLast() {
                calls.add("last");
            }
        });
        assertEquals(java.util.Collections.singletonList("last"), calls);
    }

    @Test
    public void aFalseFromProcessStopsTheRun() throws Exception {
        Date start = at(today(), 900);
        store(records("SEX2", start, 3));
        final List<String> calls = new ArrayList<String>();
        new SimpleExtract(context().getClient()).process("XX", "SEX2", "", "BHZ", new MicroSecondDate(start), new MicroSecondDate(at(start, 30)), new DataRecordProcessor() {

            public void doFirst() {
                calls.add("first");
            }

            public boolean process(DataRecord dr) {
                calls.add("record");
                return false;
            }

            public void doLast() {
                calls.add("last");
            }
        });
        assertEquals(java.util.Arrays.asList("first", "record", "last"), calls);
    }
}
