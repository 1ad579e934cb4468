package edu.sc.seis.crocus.rabbitmq;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.netflix.astyanax.MutationBatch;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.crocus.MSeedTestData;
import edu.sc.seis.crocus.StartTest;
import edu.sc.seis.crocus.cassandra.MSeedColumnFamilyUtil;
import edu.sc.seis.crocus.cassandra.NSLCDay;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;

import org.junit.Test;

/** Job 8: MultithreadClient, answered by MSeedRequestServer on its broker. */
public class MultithreadClientTest {

    @Test
    public void bothThreadsPrintTheRecordsThatComeBack() throws Exception {
        MicroSecondDate fifteenMinAgo = ClockUtil.now().subtract(new TimeInterval(15, UnitImpl.MINUTE));
        // the client asks for this channel back to 110 minutes ago: earlier runs' records are removed
        MutationBatch m = context().getClient().prepareMutationBatch();
        // Clears every day row the two-hour span touches, so a span crossing midnight clears both
        // days.
        for(NSLCDay rowKey : NSLCDay.calcRowKeys("CO", "JSC", "00", "HHZ", fifteenMinAgo.subtract(new TimeInterval(2, UnitImpl.HOUR)), fifteenMinAgo)) {
            m.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), rowKey).delete();
        }
        m.execute();
        store(MSeedTestData.dataRecord("CO", "JSC", "00", "HHZ", fifteenMinAgo, 1, new int[] {1, 2, 3}));
        // Started here because MSeedRequestServerTest's @BeforeClass runs only for that class. The
        // finally block stops it even if main throws.
        MSeedRequestServerTest.startServer();
        String out;
        try {
            out = StartTest.captureOut(() -> MultithreadClient.main(new String[0]));
        } finally {
            MSeedRequestServerTest.stopServer();
        }
        // each thread asks for the first ten minutes back, which holds the record
        assertEquals(out, 2, out.split("response: ", -1).length - 1);
        // Twenty end markers in all but only two responses: each thread has one request that finds
        // the record.
        assertEquals(out, 20, out.split("End sequence: ", -1).length - 1);
    }
}
