/*
 * Tests Admin against the store that StoreTestSupport configures. One test runs the command line
 * on one channel-day and checks the printed row key, records and span. The other calls the
 * coverage and data-center methods directly, then adds a no-data span and checks that allCoverage
 * returns both spans. Each test uses its own station and its own hour of today, so that stored
 * data from one test does not show up in the other.
 */
package edu.sc.seis.crocus;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.cassandra.CrocusWriter;
import edu.sc.seis.crocus.cassandra.NSLCDay;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class AdminTest {

    @Test
    public void mainListsChannelDaysAndTheRowsColumns() throws Exception {
        Date start = at(today(), 3600);
        store(records("ADM1", start, 2));
        Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        cal.setTime(start);
        String year = "" + cal.get(Calendar.YEAR), day = "" + cal.get(Calendar.DAY_OF_YEAR);
        // "--" is passed as the -l value, and the expected key uses the empty location, so "--"
        // has to select the empty location code.
        String out = StartTest.captureOut(() -> Admin.main(new String[] {"-p", "crocus.properties", "--allChanDays", "-n", "XX", "-s", "ADM1", "-l", "--", "-c", "BHZ", "-y", year, "-d", day}));
        NSLCDay key = new NSLCDay("XX", "ADM1", "", "BHZ", cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
        assertTrue(out, out.contains(key + "\n"));
        assertTrue(out, out.contains("rowkey: " + key));
        assertTrue(out, out.contains("direct query result has data"));
        // two records and the one span they cover
        assertEquals(out, 2, out.split(" zz\n", -1).length - 1);
        assertEquals(out, 1, out.split(" co\n", -1).length - 1);
    }

    @Test
    public void publicCallsReportCoverageAndDataCenterAnswers() throws Exception {
        Date start = at(today(), 7200);
        // Three contiguous 10-second records from 02:00 form one span of 30 s, from begin to end.
        store(records("ADM2", start, 3));
        Admin admin = new Admin(context().getClient());
        MicroSecondDate begin = new MicroSecondDate(start), end = new MicroSecondDate(at(start, 30));
        String out = StartTest.captureOut(() -> admin.tryCoverage("XX", "ADM2", "", "BHZ", begin, end));
        assertTrue(out, out.contains("coverage size=1\ncoverage: "));
        out = StartTest.captureOut(() -> admin.tryDHIService("XX", "ADM2", "", "BHZ", begin, end));
        // The station code has to appear after the "Available" heading, not only earlier in the
        // output.
        assertTrue(out, out.contains("Available: \n") && out.indexOf("ADM2", out.indexOf("Available")) > 0);
        // a row holding records, their span and a no-data span gives both spans
        ChannelId chan = new ChannelId(new NetworkId("XX", begin.getFissuresTime()), "ADM2", "", "BHZ", begin.getFissuresTime());
        MicroSecondTimeRange noData = new MicroSecondTimeRange(new MicroSecondDate(at(start, 60)), new MicroSecondDate(at(start, 90)));
        // The no-data span, from 60 to 90 s, starts after the data ends at 30 s, so it remains a
        // separate range.
        new CrocusWriter(context(), new DataRecordQueue()).sendNoDataToCache(chan, noData);
        Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
        cal.setTime(start);
        // allCoverage is expected to list the data span first and the no-data span second, in time
        // order.
        assertEquals(Arrays.asList(new MicroSecondTimeRange(begin, end), noData),
                     admin.allCoverage(new NSLCDay("XX", "ADM2", "", "BHZ", cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR))));
    }
}
