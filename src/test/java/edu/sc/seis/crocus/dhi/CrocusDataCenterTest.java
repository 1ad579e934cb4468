/*
 * Stores two records, marks the following span as having no data through CrocusWriter, then asks
 * CrocusDataCenter about a window that covers both spans. The availability answers split the
 * window where the stored data ends. Retrieval returns the two records merged into one seismogram.
 */
package edu.sc.seis.crocus.dhi;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.IfSeismogramDC.LocalSeismogram;
import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.seismogramDC.LocalSeismogramImpl;
import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.cassandra.CrocusWriter;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CrocusDataCenterTest {

    @Test
    public void answersAvailabilityAndSeismogramsFromTheStore() throws Exception {
        Date start = at(today(), 5400);
        store(records("DC1", start, 2));
        // The records cover begin to dataEnd; dataEnd to end is the span marked as having no data.
        MicroSecondDate begin = new MicroSecondDate(start), dataEnd = new MicroSecondDate(at(start, 20)), end = new MicroSecondDate(at(start, 40));
        ChannelId chan = new ChannelId(new NetworkId("XX", begin.getFissuresTime()), "DC1", "", "BHZ", begin.getFissuresTime());
        // This no-data marker is what makes knownUnavailableData report the second span.
        new CrocusWriter(context(), new DataRecordQueue()).sendNoDataToCache(chan, new MicroSecondTimeRange(dataEnd, end));
        List<RequestFilter> request = Collections.singletonList(new RequestFilter(chan, begin.getFissuresTime(), end.getFissuresTime()));
        CrocusDataCenter dc = new CrocusDataCenter(context().getClient());

        List<RequestFilter> available = dc.availableData(request);
        assertEquals(1, available.size());
        // Available data is cut off where the records end, not at the end of the request.
        assertEquals(dataEnd, new MicroSecondDate(available.get(0).end_time));
        List<RequestFilter> unavailable = dc.knownUnavailableData(request);
        assertEquals(1, unavailable.size());
        // Known-unavailable data starts exactly where the available span stops.
        assertEquals(dataEnd, new MicroSecondDate(unavailable.get(0).start_time));

        // the two contiguous records come back as one seismogram of the request's channel
        LocalSeismogram[] seis = dc.retrieve_seismograms(request.toArray(new RequestFilter[0]));
        assertEquals(1, seis.length);
        assertEquals(chan, seis[0].channel_id);
        // retrieveData answers the same request with a LocalSeismogramImpl whose begin time
        // matches the first record's start.
        LocalSeismogramImpl one = dc.retrieveData(request).get(0);
        assertEquals(begin, one.getBeginTime());
        // All twenty values of the merged seismogram, compared in order.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, -1}, one.get_as_longs());
    }
}
