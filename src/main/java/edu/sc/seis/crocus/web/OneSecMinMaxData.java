/*
 * Serves, over HTTP GET, the minimum and maximum sample of each second of a channel's time window,
 * as text lines or fixed-size binary entries. Each request first calls storeMissing, which gathers
 * the seconds that already have a column, decodes only the stored records that touch a missing
 * second, folds their samples into per-second min/max pairs and writes them in one batch with one
 * row per UTC day. Only after that does doGet stream every stored column of the window through an
 * anonymous column processor. The keyspace, ttl and output format are fixed at construction and
 * shared by all requests.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.dmc.seedcodec.CodecException;
import edu.sc.seis.crocus.cassandra.AbstractHttpColumnProcessor;
import edu.sc.seis.crocus.cassandra.ColumnProcessor;
import edu.sc.seis.crocus.cassandra.DataRecordProcessor;
import edu.sc.seis.crocus.cassandra.MSeedColumnFamilyUtil;
import edu.sc.seis.crocus.cassandra.NSLCDay;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.plottable.OneSecMinMax;
import edu.sc.seis.crocus.plottable.OneSecMinMaxCF;
import edu.sc.seis.crocus.plottable.OneSecMinMaxExtractor;
import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.seisFile.fdsnws.stationxml.Channel;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet giving the minimum and maximum sample of each second of a window, one "second min max"
 * line per second, or as binary long, int, int when binary is set. Seconds not yet stored are
 * computed from the stored records first.
 */
public class OneSecMinMaxData extends HttpServlet {

    public OneSecMinMaxData(Keyspace keyspace, Integer ttl, boolean binary) {
        this.keyspace = keyspace;
        this.ttl = ttl;
        this.binary = binary;
    }

    /**
     * storeMissing must run before the final extract, so that seconds computed on this request are
     * in the response. A ServletException from it ends the request before anything is written.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle get " + request.getRequestURL() + "  " + request.getQueryString());
        // The location is optional, and a missing one reaches fixLocCode as null. The four channel
        // codes and both times are otherwise required parameters, each under a short or long name.
        String loc = Channel.fixLocCode(CrocusWebAccess.extractParamWithDefault(request, "loc", "location", null));
        String net = CrocusWebAccess.extractParam(request, "net", "network");
        String sta = CrocusWebAccess.extractParam(request, "sta", "station");
        String chan = CrocusWebAccess.extractParam(request, "cha", "channel");
        MicroSecondDate begin = new MicroSecondDate(CrocusWebAccess.extractParam(request, "start", "starttime"));
        MicroSecondDate end = new MicroSecondDate(CrocusWebAccess.extractParam(request, "end", "endtime"));
        storeMissing(keyspace, ttl, net, sta, loc, chan, begin, end);
        AbstractHttpColumnProcessor<Long> output = new AbstractHttpColumnProcessor<Long>(response, false) {

            // Each column is decoded into a OneSecMinMax. A write failure is logged and returned
            // as false instead of thrown, because process cannot declare IOException.
            public boolean process(Column<Long> col) {
                OneSecMinMax mm = new OneSecMinMax(col);
                try {
                    if(binary) {
                        // Binary entries are 16 bytes each: an 8-byte second followed by the
                        // 4-byte min and the 4-byte max.
                        out.writeLong(mm.getSecond());
                        out.writeInt(mm.getMin());
                        out.writeInt(mm.getMax());
                    } else {
                        // A text entry is one line, for example "1700000000 -5 12\n". writeBytes
                        // keeps only the low byte of each char, which is enough for digits, minus
                        // signs, spaces and the newline.
                        out.writeBytes(mm.getSecond() + " " + mm.getMin() + " " + mm.getMax() + "\n");
                    }
                    return true;
                } catch(IOException e) {
                    logger.warn("problem writing min max", e);
                    return false;
                }
            }

            public String getMimeType() {
                return binary ? "application/octet-stream" : "text/plain";
            }

            public String getFilename() {
                return binary ? "onesecminmax.bin" : "onesecminmax.txt";
            }
        };
        new OneSecMinMaxExtractor(keyspace).extract(net, sta, loc, chan, begin, end, output);
    }

    /**
     * Computes, from the stored records, the minimum and maximum of each second of the window that
     * has no onesecminmax column yet, and writes them with the ttl (null for no expiry).
     */
    static void storeMissing(Keyspace keyspace,
                             Integer ttl,
                             String net,
                             String sta,
                             String loc,
                             String chan,
                             MicroSecondDate begin,
                             MicroSecondDate end) throws ServletException {
        // The integer division floors positive epoch milliseconds to whole seconds, so
        // 12:00:00.700 becomes 12:00:00. endSec is also floored and is included in the window, so
        // the window covers whole seconds from beginSec through endSec.
        long beginSec = begin.getTime() / 1000;
        long endSec = end.getTime() / 1000;
        Set<Long> stored = new HashSet<Long>();
        // The first pass only collects column names, which are epoch seconds, so later steps can
        // skip seconds that already have a stored value.
        new OneSecMinMaxExtractor(keyspace).extract(net, sta, loc, chan, begin, end, new ColumnProcessor<Long>() {

            public boolean process(Column<Long> col) {
                stored.add(col.getName());
                return true;
            }

            public void doFirst() {}

            public void doLast() {}
        });
        // A TreeMap keeps the seconds in ascending order. The write loop below depends on that
        // order to open each day's row once and fill it with consecutive seconds.
        TreeMap<Long, int[]> minMax = new TreeMap<Long, int[]>();
        DataRecordProcessor drProcess = new DataRecordProcessor() {

            public void doFirst() {}

            public boolean process(DataRecord dr) {
                long startMicros = FissuresConvert.getMicroSecondTime(dr.getHeader().getStartBtime())
                        .getMicroSecondTime();
                // The sample period is in microseconds, for example 1000000 / 40 sps = 25000.0.
                double period = 1000000.0 / dr.getHeader().getSampleRate();
                int n = dr.getHeader().getNumSamples();
                boolean missing = false;
                // The last sample's second is the start plus (n-1) periods, floored. For example,
                // a start of 10.5 s with 10 samples at 1 sps gives 10.5e6 + 9e6 = 19.5e6 µs, which
                // is second 19. floorDiv floors negative times as well instead of truncating them
                // toward zero. With n = 0 the last second falls before the first, the loop does
                // not run, and the record is skipped.
                long last = Math.floorDiv(startMicros + Math.round((n - 1) * period), 1000000);
                // The scan stops at the first second that is in the window but not stored. Records
                // with no such second return early and are never decompressed.
                for(long s = Math.floorDiv(startMicros, 1000000); s <= last && !missing; s++) {
                    missing = s >= beginSec && s <= endSec && !stored.contains(s);
                }
                if(!missing) {
                    return true;
                }
                try {
                    int[] samples = dr.decompress().getAsInt();
                    for(int i = 0; i < samples.length; i++) {
                        // Each sample's second uses the same rounding as the last-second formula
                        // above, so sample n-1 lands on exactly that last second.
                        long s = Math.floorDiv(startMicros + Math.round(i * period), 1000000);
                        // Samples outside the window, and samples in seconds that already have a
                        // column, are ignored, so existing columns are never overwritten.
                        if(s < beginSec || s > endSec || stored.contains(s)) {
                            continue;
                        }
                        // The first sample seen in a second sets both min and max, and later
                        // samples only widen them. Samples of one second that come from several
                        // records are merged into one pair.
                        int[] mm = minMax.get(s);
                        if(mm == null) {
                            minMax.put(s, new int[] {samples[i], samples[i]});
                        } else {
                            mm[0] = Math.min(mm[0], samples[i]);
                            mm[1] = Math.max(mm[1], samples[i]);
                        }
                    }
                } catch(SeedFormatException | CodecException e) {
                    // A record that fails to decode is logged and skipped without stopping the
                    // run. Its seconds then get min/max only from the other records that cover
                    // them, or no value at all.
                    logger.warn("skip record that does not decompress: " + dr.getHeader(), e);
                }
                return true;
            }

            public void doLast() {}
        };
        try {
            // to the end of the last second, so that its every sample is seen
            new SimpleExtract(keyspace).process(net, sta, loc, chan,
                                                new MicroSecondDate(new Date(beginSec * 1000)),
                                                new MicroSecondDate(new Date((endSec + 1) * 1000)),
                                                drProcess);
            // When nothing is missing, no mutation batch is prepared or executed.
            if(minMax.isEmpty()) {
                return;
            }
            MutationBatch m = keyspace.prepareMutationBatch();
            // A GMT calendar makes the year and day-of-year agree with the UTC day number that
            // floorDiv by 86400 gives. For example, second 86399 is day 0 and second 86400 is day
            // 1.
            Calendar cal = Calendar.getInstance(MSeedColumnFamilyUtil.GMT_TIMEZONE);
            ColumnListMutation<Long> row = null;
            long rowDay = 0;
            for(Map.Entry<Long, int[]> e : minMax.entrySet()) {
                long day = Math.floorDiv(e.getKey(), 86400);
                // Because the keys are ascending, a new row is opened only when the day changes,
                // and no day's row is opened twice.
                if(row == null || day != rowDay) {
                    rowDay = day;
                    cal.setTimeInMillis(e.getKey() * 1000);
                    row = m.withRow(OneSecMinMaxCF.getColFamilyDef(),
                                    new NSLCDay(net, sta, loc, chan, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR)));
                }
                row.putColumn(e.getKey(), OneSecMinMax.toBytes(e.getValue()[0], e.getValue()[1]), ttl);
            }
            // All days' rows are sent in this single execute.
            m.execute();
        } catch(SeedFormatException | IOException | ConnectionException e) {
            // A failure to read the records or to write the batch reaches the client as a
            // ServletException.
            throw new ServletException("unable to compute one second min max", e);
        }
    }

    /**
     * The store that both the record extraction and the min/max columns use.
     */
    private Keyspace keyspace;

    /**
     * Seconds to live for each written column, passed as is to putColumn.
     */
    private Integer ttl;

    /**
     * Selects binary long/int/int output instead of text lines, and with it the MIME type and file
     * name.
     */
    private boolean binary;

    private static final Logger logger = LoggerFactory.getLogger(OneSecMinMaxData.class);
}
