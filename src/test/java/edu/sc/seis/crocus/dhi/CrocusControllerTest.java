/*
 * Starts a CrocusController from a settings file, feeds records to its servant's writer queue,
 * then stops it. It checks that the records were stored and can be read back both directly from
 * the store and through the servant's local data center. A second test checks that the controller
 * refuses settings that lack the remote data center key.
 */
package edu.sc.seis.crocus.dhi;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertEquals;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.cormorant.seismogram.BudLightCachingDC;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

public class CrocusControllerTest {

    static Properties hostSettings() throws Exception {
        Properties props = new Properties();
        // The path is relative to the working directory; each call returns a fresh Properties, so
        // a test can remove keys without affecting the others.
        props.load(new FileInputStream("stubs/crocus-controller.properties"));
        return props;
    }

    @Test
    public void queuedRecordsAreStoredWhenStopReturns() throws Exception {
        // as ControllerHost joins it
        CrocusController controller = new CrocusController(hostSettings(), "crocusdc", null);
        controller.start(null, null);
        BudLightCachingDC servant = (BudLightCachingDC)controller.getServant();
        Date start = at(today(), 4000);
        for(DataRecord dr : records("CTL1", start, 5)) {
            // Records go through the writer's queue rather than straight to the store, so they
            // reach Cassandra only when the writer drains that queue.
            servant.getWriter().getQueue().addWork(dr);
        }
        // The count below comes to five only if stop waits for the queued records to be written.
        controller.stop(null, null);
        MicroSecondDate begin = new MicroSecondDate(start), end = new MicroSecondDate(at(start, 50));
        assertEquals(5, new SimpleExtract(context().getClient()).extract("XX", "CTL1", "", "BHZ", begin, end).size());
        // the servant's data center reads the same keyspace
        ChannelId chan = new ChannelId(new NetworkId("XX", begin.getFissuresTime()), "CTL1", "", "BHZ", begin.getFissuresTime());
        RequestFilter rf = new RequestFilter(chan, begin.getFissuresTime(), end.getFissuresTime());
        // The five records come back as one seismogram of 50 points.
        assertEquals(50, servant.getLocal().retrieveData(Collections.singletonList(rf)).get(0).getNumPoints());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesToStartWithoutTheRemoteDataCenter() throws Exception {
        Properties props = hostSettings();
        props.remove("crocusdc.remoteDC.dns");
        new CrocusController(props, "crocusdc", null);
    }
}
