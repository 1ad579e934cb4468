/*
 * Serves seismogram requests from Cassandra through SimpleExtract. availableData and
 * knownUnavailableData turn each request's channel and time window into filters, one per stored
 * coverage or no-coverage range that the extractor reports for that window. retrieve_seismograms
 * groups requests by channel and extracts miniSEED records for each window. It splits those
 * records into contiguous lists, converts each list into a seismogram and merges the results from
 * all channels. The queued and callback request methods throw NO_IMPLEMENT.
 */
package edu.sc.seis.crocus.dhi;

import com.netflix.astyanax.Keyspace;

import edu.iris.Fissures.FissuresException;
import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfSeismogramDC.DataCenterCallBack;
import edu.iris.Fissures.IfSeismogramDC.LocalSeismogram;
import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.Time;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.seismogramDC.LocalSeismogramImpl;
import edu.iris.Fissures.seismogramDC.RequestFilterUtil;
import edu.sc.seis.cormorant.seismogram.CacheableDataCenter;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.cassandra.timedData.Coverage;
import edu.sc.seis.crocus.cassandra.timedData.NoCoverage;
import edu.sc.seis.fissuresUtil.exceptionHandler.GlobalExceptionHandler;
import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.fissuresUtil.time.ReduceTool;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.mseed.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.NO_IMPLEMENT;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrocusDataCenter implements CacheableDataCenter {

    public CrocusDataCenter(Keyspace keyspace) {
        this.keyspace = keyspace;
        extractor = new SimpleExtract(keyspace);
    }

    public List<RequestFilter> availableData(List<RequestFilter> request) {
        // Each returned filter keeps the request's channel and takes its times from one stored
        // coverage range, so one request can yield no filters or several.
        return asFilters(request, Coverage.COVERAGE_PREFIX);
    }

    /**
     * Returns one filter per time range known to have no data, in the same way as availableData.
     */
    public List<RequestFilter> knownUnavailableData(List<RequestFilter> rfList) {
        return asFilters(rfList, NoCoverage.NO_COVERAGE_PREFIX);
    }

    /**
     * Output follows request order, then range order within a request. A request whose read throws
     * SeedFormatException or IOException has its stack trace printed and adds no filters, and the
     * remaining requests are still processed.
     */
    List<RequestFilter> asFilters(List<RequestFilter> request, String prefix) {
        List<RequestFilter> out = new ArrayList<RequestFilter>();
        for(RequestFilter rf : request) {
            ChannelId chanId = rf.channel_id;
            // Converts the Fissures times into the MicroSecondDate values the extractor takes.
            MicroSecondDate begin = new MicroSecondDate(rf.start_time);
            MicroSecondDate end = new MicroSecondDate(rf.end_time);
            try {
                List<MicroSecondTimeRange> ranges = extractor.ranges(prefix, chanId.network_id.network_code,
                                                                       chanId.station_code,
                                                                       chanId.site_code,
                                                                       chanId.channel_code,
                                                                       begin,
                                                                       end);
                for(MicroSecondTimeRange mstr : ranges) {
                    out.add(new RequestFilter(chanId, mstr.getBeginTime().getFissuresTime(), mstr.getEndTime()
                            .getFissuresTime()));
                }
            } catch(SeedFormatException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    public List<LocalSeismogramImpl> retrieveData(List<RequestFilter> rfList) throws FissuresException {
        // Delegates to retrieve_seismograms. The cast relies on the returned array having the
        // runtime type LocalSeismogramImpl[], and Arrays.asList gives a fixed-size list backed by
        // that array.
        return Arrays.asList((LocalSeismogramImpl[])retrieve_seismograms(rfList.toArray(new RequestFilter[0])));
    }

    public String request_seismograms(RequestFilter[] a_filterseq,
                                      DataCenterCallBack a_client,
                                      boolean long_lived,
                                      Time expiration_time) throws FissuresException {
        // Only retrieve_seismograms and retrieveData serve data here; the queued and callback
        // request methods all throw NO_IMPLEMENT.
        throw new NO_IMPLEMENT();
    }

    public LocalSeismogram[] retrieve_seismograms(RequestFilter[] request) throws FissuresException {
        List<LocalSeismogramImpl> out = new ArrayList<LocalSeismogramImpl>();
        // Grouping by channel lets each processOneChannel call stamp a single channel id on all of
        // its seismograms.
        Map<String, List<RequestFilter>> splitRF = RequestFilterUtil.splitByChannel(Arrays.asList(request));
        for(String key : splitRF.keySet()) {
            out.addAll(processOneChannel(splitRF.get(key)));
        }
        LocalSeismogramImpl[] seis = out.toArray(new LocalSeismogramImpl[0]);
        // The merge is applied once, to the combined array from every channel.
        seis = ReduceTool.merge(seis);
        return seis;
    }

    /**
     * Expects every filter in the list to share one channel, because each seismogram takes its
     * channel id from the first filter. An empty list returns an empty result without reading that
     * first filter.
     */
    public List<LocalSeismogramImpl> processOneChannel(List<RequestFilter> request) throws FissuresException {
        List<LocalSeismogramImpl> out = new ArrayList<LocalSeismogramImpl>();
        for(RequestFilter rf : request) {
            try {
                List<DataRecord> fromDb = extractor.extract(rf.channel_id.network_id.network_code,
                                                            rf.channel_id.station_code,
                                                            rf.channel_id.site_code,
                                                            rf.channel_id.channel_code,
                                                            new MicroSecondDate(rf.start_time),
                                                            new MicroSecondDate(rf.end_time));
                // A break in continuity between records starts a new list, and each list becomes
                // one seismogram.
                List<List<DataRecord>> contiguous = Utility.breakContiguous(fromDb);
                for(List<DataRecord> list : contiguous) {
                    LocalSeismogramImpl seis = FissuresConvert.toFissuresSeismogram(list);
                    // Replaces the channel id produced by the conversion with the requested one,
                    // taken from the first filter.
                    seis.channel_id = request.get(0).channel_id;
                    out.add(seis);
                }
            } catch(SeedFormatException e) {
                // Bad data drops only this filter's seismograms; the loop continues with the next
                // filter.
                GlobalExceptionHandler.handle("Bad data for request: " + RequestFilterUtil.toString(rf), e);
            }
        }
        return out;
    }

    public String queue_seismograms(RequestFilter[] a_filterseq) throws FissuresException {
        throw new NO_IMPLEMENT();
    }

    public LocalSeismogram[] retrieve_queue(String a_request) throws FissuresException {
        throw new NO_IMPLEMENT();
    }

    public void cancel_request(String a_request) throws FissuresException {
        throw new NO_IMPLEMENT();
    }

    public String request_status(String a_request) throws FissuresException {
        throw new NO_IMPLEMENT();
    }

    private Keyspace keyspace;
    /**
     * Every read in this class goes through this extractor, built once from the keyspace.
     */
    private SimpleExtract extractor;
    private static final Logger logger = LoggerFactory.getLogger(CrocusDataCenter.class);
}
