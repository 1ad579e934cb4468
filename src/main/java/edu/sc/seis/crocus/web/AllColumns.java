/*
 * Lists, as an HTML table, the Cassandra columns stored for one channel and time window. The same
 * network, station, location, channel, start and end parameters are queried three times, once for
 * each column prefix: miniSEED data, coverage, then no-coverage. All three queries feed one
 * ColumnProcessor, which writes one row per column. Rows therefore come grouped by prefix, in that
 * order, inside a single table.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.model.Column;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.crocus.cassandra.ColumnProcessor;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.cassandra.timedData.Coverage;
import edu.sc.seis.crocus.cassandra.timedData.MiniSeedTimedData;
import edu.sc.seis.crocus.cassandra.timedData.NoCoverage;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Prints out all columns associated with a given channel. Only the prefix, start time
 * stamp and ttl will be printed.
 * 
 */

public class AllColumns extends HttpServlet {

    /**
     * Each request builds its own SimpleExtract on this keyspace.
     */
    public AllColumns(Keyspace keyspace) {
        this.keyspace = keyspace;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle get " + request.getRequestURL() + "  " + request.getQueryString());
        try {
            // A missing location or the "--" placeholder both become the empty location code.
            String loc = CrocusWebAccess.extractParamWithDefault(request, "loc", "location", null);
            if(loc == null) {
                loc = "";
            }
            if (loc.equals("--")) loc = "";

            boolean nodata404 = false;
            String value = request.getParameter("nodata");
            if(value != null && value.equals("404")) {
                nodata404 = true;
            }

            PrintWriter out = response.getWriter();
            out.println("<html><head></head>");
            out.println("<body>");
            out.println("<table>");
            logger.info("GET " + request.getRequestURI() + "  " + request.getQueryString());
            // The processor does nothing before or after a pass, so the table's opening and
            // closing tags are written around all three passes instead; process prints each
            // column's prefix, start time and TTL, and returns true.
            ColumnProcessor<PrefixedDate> colProcess = new ColumnProcessor<PrefixedDate>() {

                @Override
                public void doFirst() { }

                @Override
                public void doLast() {  }

                @Override
                public boolean process(Column<PrefixedDate> c) {
                    out.print("<tr><td>" + c.getName().getPrefix() + "</td><td>" + c.getName().getStartTime() + "</td><td>" + c.getTtl() + "</td></tr>");
                    return true;
                }
            };
            SimpleExtract extractor = new SimpleExtract(keyspace);
            // Each pass reads the request parameters again, and MicroSecondDate parses the start
            // and end strings.
            extractor.process(CrocusWebAccess.extractParam(request, "net", "network"),
                              CrocusWebAccess.extractParam(request, "sta", "station"),
                              loc,
                              CrocusWebAccess.extractParam(request, "cha", "channel"),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "start", "starttime")),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "end", "endtime")),
                              MiniSeedTimedData.MSEED_PREFIX,
                              colProcess);
            // The second pass lists coverage columns for the same window.
            extractor.process(CrocusWebAccess.extractParam(request, "net", "network"),
                              CrocusWebAccess.extractParam(request, "sta", "station"),
                              loc,
                              CrocusWebAccess.extractParam(request, "cha", "channel"),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "start", "starttime")),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "end", "endtime")),
                              Coverage.COVERAGE_PREFIX,
                              colProcess);
            // The third pass lists no-coverage columns for the same window.
            extractor.process(CrocusWebAccess.extractParam(request, "net", "network"),
                              CrocusWebAccess.extractParam(request, "sta", "station"),
                              loc,
                              CrocusWebAccess.extractParam(request, "cha", "channel"),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "start", "starttime")),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "end", "endtime")),
                              NoCoverage.NO_COVERAGE_PREFIX,
                              colProcess);
            out.println("</table>");
            out.println("</body>");
            out.println("</html>");
        } catch(SeedFormatException e) {
            // A record format failure is logged with the query string and rethrown as a
            // ServletException.
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        }
    }

    private Keyspace keyspace;

    private static final Logger logger = LoggerFactory.getLogger(AllColumns.class);
}
