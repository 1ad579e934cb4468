/*
 * Serves an HTML table of every channel and the days it has data. The data comes from a map that a
 * background timer reloads from Cassandra every thirty minutes. The timer thread swaps in a whole
 * new map, and doGet reads the volatile reference once per request, so each page is built from a
 * single map. Requests can narrow the table by network and station codes, and destroy stops the
 * reloads.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.Keyspace;

import edu.sc.seis.crocus.cassandra.ChannelYearDayWriter;
import edu.sc.seis.crocus.cassandra.MSeedColumnFamilyUtil;
import edu.sc.seis.crocus.cassandra.NSLC;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet to show all the channels and days that exist in the cassandra database.
 * 
 */
public class AllChannels extends HttpServlet {

    public AllChannels(Keyspace keyspace) {
        this(keyspace, true);
    }

    /**
     * With autoLoad, the first load runs 1 ms after construction and then repeats every 1000*60*30
     * = 1,800,000 ms; without it, the map stays the empty one it starts with.
     */
    public AllChannels(Keyspace keyspace, boolean autoLoad) {
        this.keyspace = keyspace;
        if(autoLoad) {
            timer = new Timer("All Channels Reloader");
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        // A failed load is logged and leaves the previous map in place, so the
                        // page keeps showing the last loaded data.
                        chanDays = ChannelYearDayWriter.loadFromCassandra(keyspace);
                    } catch(Exception e) {
                        logger.warn("Unable to load all channels", e);
                    }
                }
            }, 1, 1000 * 60 * 30);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle  " + request.getRequestURL() + "?" +  request.getQueryString());
        try {
            List<String> netCodeList = CrocusWebAccess.extractListParam(request, "net", "network");
            List<String> staCodeList = CrocusWebAccess.extractListParam(request, "sta", "station");
            /*
             * Take a local reference to the channel map - should there be a read/write lock?
             */
            HashMap<NSLC, List<Integer>> myChanDays = chanDays;
            PrintWriter out = new PrintWriter(response.getOutputStream());
            out.println("<html><body>");
            // The echoed URL is escaped because it contains the caller's query string.
            out.println("<p>" + escapeHtml(request.getRequestURL() + ((request.getQueryString() != null) ? "?" + request.getQueryString() : "")) + "</p>");
            out.println("<table>");
            List<NSLC> keyList = new ArrayList<NSLC>();
            keyList.addAll(myChanDays.keySet());
            // Sorting gives a stable row order, decided by NSLC's own ordering.
            Collections.sort(keyList);
            logger.info("netCodeList: " + netCodeList.size());
            logger.info("staCodeList: " + staCodeList.size());
            Calendar cal = Calendar.getInstance(MSeedColumnFamilyUtil.GMT_TIMEZONE);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            for(NSLC nslc : keyList) {
                // An empty code list means no filter on that field; otherwise the channel's code
                // must be one of the listed codes.
                if (( ! netCodeList.isEmpty() && ! netCodeList.contains(nslc.getNetwork()))
                        || (! staCodeList.isEmpty() && ! staCodeList.contains(nslc.getStation()))){
                    continue;
                }
                List<Integer> yearDays = myChanDays.get(nslc);
                out.print("<tr><td>" + nslc + "</td><td>" + yearDays.size() + "</td> ");
                for(Integer yd : yearDays) {
                    /*
                     * TODO This works, it just looks ugly.
                     */
                    cal.set(Calendar.YEAR, yd/1000);
                    // Year-days pack the year and day of year as year*1000 + day: for example,
                    // 2012045 splits into year 2012 and day of year 45.
                    cal.set(Calendar.DAY_OF_YEAR, yd%1000);
                    String dateStr = dateFormat.format(cal.getTime()) + " (" + yd+")";
                    // Only channels whose code ends in Z link to the helicorder page, passing the
                    // same split year and day; other channels show the raw year-day number.
                    if(nslc.getChannel().endsWith("Z")) {
                        out.print("<td><a href=\"/heli.html?net=" + nslc.getNetwork()
                                + "&sta=" + nslc.getStation() + "&loc=" + nslc.getLocid()
                                + "&cha=" + nslc.getChannel() + "&year=" + yd / 1000
                                + "&day=" + yd % 1000
                                + "\">" + dateStr + "</a></td>");
                    } else {
                        out.print("<td>" + yd + "</td>");
                    }
                }
                out.println("</tr>");
            }
            out.println("</table>");
            out.println("</body></html>");
            out.close();
        } catch(Exception e) {
            // Any failure, including a bad parameter, is rethrown as a ServletException.
            throw new ServletException(e);
        }
    }

    /** Stops the reloads when the servlet is taken out of service. */
    @Override
    public void destroy() {
        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     * Returns the map currently being shown, not a copy.
     */
    public HashMap<NSLC, List<Integer>> getChanDays() {
        return chanDays;
    }

    /**
     * Replacing & first means the entities added after it are not escaped again; null passes
     * through as null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /*
     * Map of NSLC (incl seedchannel) to list of year days when there is data for a channel
     */
    private volatile HashMap<NSLC, List<Integer>> chanDays = new HashMap<NSLC, List<Integer>>();

    private Timer timer;

    private Keyspace keyspace;

    private static final Logger logger = LoggerFactory.getLogger(AllChannels.class);
}
