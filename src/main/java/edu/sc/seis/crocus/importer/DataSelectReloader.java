/*
 * Turns each request filter into one HTTP GET against a dataselect URL read from a system
 * property, and reads the returned miniSEED records one after another onto the shared
 * DataRecordQueue. addRequest only schedules work. A single daemon worker runs the batches
 * strictly in arrival order, so a slow fetch delays the ones behind it. Any failure is logged, and
 * the next filter still proceeds.
 */
package edu.sc.seis.crocus.importer;

import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches data from a remote FDSN dataselect service in the background and puts each record on the
 * queue, where the writer stores it. The service's query URL is the system property
 * crocus.dataselectreloader.url; without it nothing is fetched.
 */
public class DataSelectReloader {

    public DataSelectReloader(DataRecordQueue queue) {
        this.queue = queue;
    }

    /**
     * Queues the filters; they are fetched one after another on the reloader's thread.
     */
    public void addRequest(List<RequestFilter> filters) {
        // Returns at once; the batch waits behind earlier batches on the single worker.
        executor.execute(() -> {
            for(RequestFilter rf : filters) {
                load(rf);
            }
        });
    }

    void load(RequestFilter rf) {
        String loc = rf.channel_id.site_code.trim();
        // FDSN web services accept "--" for an empty location code.
        if(loc.length() == 0) {
            loc = "--";
        }
        // Start and end are formatted in GMT, down to the millisecond.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The property is read on each load, so a value set later applies from the next filter on.
        String service = System.getProperty(URL_PROPERTY);
        if(service == null) {
            logger.warn(URL_PROPERTY + " is not set, nothing to reload from");
            return;
        }
        try {
            URL url = new URL(service
                    + "?net=" + URLEncoder.encode(rf.channel_id.network_id.network_code, "UTF-8")
                    + "&sta=" + URLEncoder.encode(rf.channel_id.station_code, "UTF-8")
                    + "&loc=" + URLEncoder.encode(loc, "UTF-8")
                    + "&cha=" + URLEncoder.encode(rf.channel_id.channel_code, "UTF-8")
                    + "&start=" + format.format(new MicroSecondDate(rf.start_time))
                    + "&end=" + format.format(new MicroSecondDate(rf.end_time)));
            logger.info("reload " + url);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            int code = conn.getResponseCode();
            // The service answers with one of these codes when it has no data, and the fetch then
            // ends quietly.
            if(code == 204 || code == 404) {
                return; // no data there
            }
            if(code != 200) {
                logger.warn("dataselect answered " + code + " for " + url);
                return;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
            try {
                while(true) {
                    // Records are read back to back; the end of the stream shows up as
                    // EOFException, which ends the loop normally.
                    queue.addWork((DataRecord)DataRecord.read(in));
                }
            } catch(EOFException e) {
                // end of the answer
            } finally {
                // The stream is closed on every path. A parse error then reaches the outer catch
                // and is logged, which drops the rest of that answer.
                in.close();
            }
        } catch(Exception e) {
            logger.error("unable to reload " + rf.channel_id.station_code + " " + rf.channel_id.channel_code, e);
        }
    }

    public static final String URL_PROPERTY = "crocus.dataselectreloader.url";

    private DataRecordQueue queue;

    /**
     * A single daemon thread: pending reloads do not keep the JVM alive and are lost when it
     * exits.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DataSelectReloader");
        t.setDaemon(true);
        return t;
    });

    private static final Logger logger = LoggerFactory.getLogger(DataSelectReloader.class);
}
