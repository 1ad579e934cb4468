/*
 * Answers an HTTP GET with the start time of each stored miniSEED column of one channel in a
 * window, as plain text with one time per line. The channel and window come from the same request
 * parameters that the other servlets read. SimpleExtract walks the columns under the miniSEED
 * prefix and a column processor prints each column's name, so no record is decoded.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.model.Column;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.crocus.cassandra.ColumnProcessor;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.cassandra.timedData.MiniSeedTimedData;
import edu.sc.seis.seisFile.fdsnws.stationxml.Channel;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet listing the start time of each stored record in a window, one a line.
 */
public class StartTimes extends HttpServlet {

    public StartTimes(Keyspace keyspace) {
        this.keyspace = keyspace;
    }

    /**
     * The writer is obtained before extraction starts and is closed only when extraction succeeds.
     * A SeedFormatException is rethrown wrapped as a ServletException.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle get " + request.getRequestURL() + "  " + request.getQueryString());
        String loc = Channel.fixLocCode(CrocusWebAccess.extractParamWithDefault(request, "loc", "location", null));
        String net = CrocusWebAccess.extractParam(request, "net", "network");
        String sta = CrocusWebAccess.extractParam(request, "sta", "station");
        String chan = CrocusWebAccess.extractParam(request, "cha", "channel");
        MicroSecondDate begin = new MicroSecondDate(CrocusWebAccess.extractParam(request, "start", "starttime"));
        MicroSecondDate end = new MicroSecondDate(CrocusWebAccess.extractParam(request, "end", "endtime"));
        // The content type is set before getWriter, so the writer's character encoding follows it.
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        try {
            new SimpleExtract(keyspace).process(net, sta, loc, chan, begin, end, MiniSeedTimedData.MSEED_PREFIX, new ColumnProcessor<PrefixedDate>() {

                public boolean process(Column<PrefixedDate> col) {
                    // The start time comes from the PrefixedDate column name, and its
                    // MicroSecondDate string form is printed.
                    out.println(new MicroSecondDate(col.getName().getStartTime()));
                    // Returning true asks for the next column, so every column in the window is
                    // printed.
                    return true;
                }

                public void doFirst() {}

                public void doLast() {}
            });
        } catch(SeedFormatException e) {
            throw new ServletException(e);
        }
        out.close();
    }

    /**
     * The store given at construction and shared by all requests.
     */
    private Keyspace keyspace;

    private static final Logger logger = LoggerFactory.getLogger(StartTimes.class);
}
