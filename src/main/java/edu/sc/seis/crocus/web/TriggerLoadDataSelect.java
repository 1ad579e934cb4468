/*
 * Servlet that takes channel and time-window requests and hands a reloader only the parts of each
 * window that the Cassandra keyspace knows nothing about. GET reads one request from query
 * parameters, and POST reads one per body line. Both build a RequestFilter and pass it to
 * doReload. doReload subtracts the stored coverage and the recorded no-data ranges from the
 * window, then gives the remaining ranges to the DataSelectReloader built over the shared queue. A
 * successful call answers 204 with no body.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.Keyspace;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.seismogramDC.RequestFilterUtil;
import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.cassandra.ReusePrefixedDateColumnProcessor;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.importer.DataSelectReloader;
import edu.sc.seis.fissuresUtil.time.CoverageTool;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.fissuresUtil.time.ReduceTool;
import edu.sc.seis.seisFile.fdsnws.stationxml.Channel;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerLoadDataSelect extends HttpServlet {
    
    /**
     * The reloader is built once from the same queue passed in, so every gap found by doReload
     * ends up in that queue through the reloader.
     */
    public TriggerLoadDataSelect(Keyspace keyspace, Integer ttl, DataRecordQueue queue) {
        this.keyspace = keyspace;
        this.ttl = ttl;
        this.queue = queue;
        reloader = new DataSelectReloader(queue);
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        logger.info("Handle  " + request.getRequestURI() + "  "
                + request.getQueryString());
        // Process the HTTP Get request
        try {
            // The location is optional and defaults to null before fixLocCode normalises it, while
            // network, station, channel, start and end are read with extractParam and have no
            // default.
            String loc = CrocusWebAccess.extractParamWithDefault(request, "loc", "location", null);
            loc = Channel.fixLocCode(loc);
            boolean nodata404 = false;
            String value = request.getParameter("nodata");
            if ( value != null && value.equals("404")) {
                nodata404 = true;
            }
            logger.info("GET "+request.getRequestURI() +"  " + request.getQueryString());
            String net = CrocusWebAccess.extractParam(request, "net", "network");
            String sta = CrocusWebAccess.extractParam(request, "sta", "station");
            String chan = CrocusWebAccess.extractParam(request, "cha", "channel");
            MicroSecondDate begin = new MicroSecondDate(CrocusWebAccess.extractParam(request, "start", "starttime"));
            MicroSecondDate end = new MicroSecondDate(CrocusWebAccess.extractParam(request, "end", "endtime"));
            // The window start is also used as the effective time of both NetworkId and ChannelId,
            // so the channel is identified as of the start of the request.
            RequestFilter[] rf = new RequestFilter[] {
                new RequestFilter(
                                  new ChannelId(
                                                new NetworkId(net, begin.getFissuresTime()),
                                                sta,
                                                loc,
                                                chan,
                                                begin.getFissuresTime()), 
                                  begin.getFissuresTime(), 
                                  end.getFissuresTime())
            };
            
            // Nothing is extracted or streamed back here; the request only queues a reload, which
            // is why the reply is 204 rather than data.
            this.doReload(rf);
            response.setStatus(204);
        } catch(SeedFormatException e) {
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        }
    }
    
    /**
     * Requests are handled one at a time in array order, so an exception on one entry leaves the
     * later entries unqueued while the earlier ones stay queued.
     */
    void doReload(RequestFilter[] rf) throws SeedFormatException, IOException {
        for(int i = 0; i < rf.length; i++) {
            doReload(rf[i]);
        }
    }
    
    /**
     * A new SimpleExtract over the keyspace is made for each request, and both lookups use the
     * same channel and window.
     */
    void doReload(RequestFilter rf) throws SeedFormatException, IOException {
        SimpleExtract extractor = new SimpleExtract(keyspace);
        RequestFilter[] needed;
        
        List<MicroSecondTimeRange> nodataList = extractor.noCoverage(rf.channel_id.network_id.network_code, 
                                                                     rf.channel_id.station_code, 
                                                                     rf.channel_id.site_code, 
                                                                     rf.channel_id.channel_code, 
                                                                     new MicroSecondDate(rf.start_time), 
                                                                     new MicroSecondDate(rf.end_time));
        
        List<MicroSecondTimeRange> coverageList = extractor.coverage(rf.channel_id.network_id.network_code, 
                                                                     rf.channel_id.station_code, 
                                                                     rf.channel_id.site_code, 
                                                                     rf.channel_id.channel_code, 
                                                                     new MicroSecondDate(rf.start_time), 
                                                                     new MicroSecondDate(rf.end_time));
        // Ranges marked as having no data count as known, just like stored data, so windows
        // already found empty are not asked for again. For example, with a 00:00–01:00 request,
        // coverage 00:00–00:20 and no-data 00:40–00:50, the merged known list has two ranges and
        // notCovered is given 00:20–00:40 and 00:50–01:00 to leave uncovered.
        List<MicroSecondTimeRange> allKnown = new ArrayList<MicroSecondTimeRange>();
        allKnown.addAll(nodataList);
        allKnown.addAll(coverageList);
        // Merging joins overlapping or touching ranges from the two lists before they are compared
        // with the request.
        allKnown = ReduceTool.mergeMicroSecondTimeRange(allKnown);
        needed = CoverageTool.notCovered(new RequestFilter[] {rf}, allKnown.toArray(new MicroSecondTimeRange[0]));
        
        logger.info("Request "+RequestFilterUtil.toString(rf));
        String s = "";
        // Builds a log string of the start and end date_time text for each needed range; an empty
        // result logs nothing after "Ask remote".
        for (int i = 0; i < needed.length; i++) {
            s = s + " " + needed[i].start_time.date_time + " " + needed[i].end_time.date_time + " ";
        }
        logger.info("Ask remote "+s);
        
        // All gaps for this request are handed to the reloader as a single list.
        reloader.addRequest(Arrays.asList(needed));
    }
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.info("Handle post "+request.getRequestURL() + "  "
                + request.getQueryString());
        try {
            boolean nodata404 = false;
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
            String line = reader.readLine();
            // An empty body is an error, but a body made only of header lines reaches the loop
            // below with a null line and answers 204.
            if (line == null) {
                throw new ServletException("POST data is empty");
            }
            // Header lines for quality, minimumlength and longestonly are skipped before the first
            // channel line. A body made only of these lines asks for nothing.
            while (line != null && (line.startsWith("quality=") || line.startsWith("minimumlength=") || line.startsWith("longestonly="))) {
                line = reader.readLine();
            }
            logger.debug("POST: " + line);            
            MSeedFDSNOutputProcessor drProcess = new MSeedFDSNOutputProcessor(response, nodata404);
            ReusePrefixedDateColumnProcessor colProcess = new ReusePrefixedDateColumnProcessor(drProcess);
            
            // Times in POST lines are read as whole seconds in GMT. parse reads only from the
            // start of the token, so trailing text such as fractional seconds is ignored.
            SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            longFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Each remaining line is split on runs of spaces as network, station, location,
            // channel, start and end. Lines with fewer than six tokens are logged and skipped, and
            // any tokens after the sixth are ignored.
            while (line != null) {
                String[] items = line.split(" +");
                if (items.length < 6) {
                    logger.warn("bad line, ignoring '" + line + "'");
                    line = reader.readLine();
                    continue;
                }
                logger.info("Process: " + line);
                String loc = Channel.fixLocCode(items[2]);
                // A start or end token that cannot be parsed throws ParseException and ends the
                // request. Lines read before it have already been queued.
                MicroSecondDate begin = new MicroSecondDate(longFormat.parse(items[4]));
                MicroSecondDate end = new MicroSecondDate(longFormat.parse(items[5]));
                RequestFilter rf =
                        new RequestFilter(
                                          new ChannelId(
                                                        new NetworkId(items[0], begin.getFissuresTime()),
                                                        items[1],
                                                        loc,
                                                        items[3],
                                                        begin.getFissuresTime()), 
                                          begin.getFissuresTime(), 
                                          end.getFissuresTime());
                // Each line is queued as soon as it is parsed, so a large body does not wait until
                // the whole input is read.
                this.doReload(rf);
                line = reader.readLine();
            }
            // 204 is set only after every line has been read, so any exception earlier in the loop
            // ends the request without this status.
            response.setStatus(204);
        } catch(SeedFormatException e) {
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        } catch(ParseException e) {
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        }
    }
    
    /**
     * Keyspace searched for existing coverage and no-data ranges on every doReload call.
     */
    private Keyspace keyspace;

    Integer ttl;

    DataRecordQueue queue;

    /**
     * Gets the list of missing ranges for each request and sends it on to the queue given to the
     * constructor.
     */
    DataSelectReloader reloader;

    private static final Logger logger = LoggerFactory.getLogger(TriggerLoadDataSelect.class);
}
