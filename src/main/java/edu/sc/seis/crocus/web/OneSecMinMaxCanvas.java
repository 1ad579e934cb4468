/*
 * Serves one UTC day of one channel as a self-contained HTML page. doGet parses the codes, year
 * and day, and hands that day's window, the keyspace and the time to live to
 * OneSecMinMaxData.storeMissing before reading. It then streams the stored one-second columns into
 * a JavaScript array and emits a script that draws them as 24 hour-long lines on a canvas. The
 * keyspace and time to live are fixed at construction.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.model.Column;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.crocus.cassandra.ColumnProcessor;
import edu.sc.seis.crocus.cassandra.MSeedColumnFamilyUtil;
import edu.sc.seis.crocus.plottable.OneSecMinMax;
import edu.sc.seis.crocus.plottable.OneSecMinMaxExtractor;
import edu.sc.seis.seisFile.fdsnws.stationxml.Channel;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that draws one UTC day of a channel as a helicorder on an html canvas, one line per
 * hour, from the one-second min and max values.
 */
public class OneSecMinMaxCanvas extends HttpServlet {

    public OneSecMinMaxCanvas(Keyspace keyspace, Integer ttl) {
        this.keyspace = keyspace;
        this.ttl = ttl;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle get " + request.getRequestURL() + "  " + request.getQueryString());
        // The location is optional, under loc or location, and goes through Channel.fixLocCode
        // before use.
        String loc = Channel.fixLocCode(CrocusWebAccess.extractParamWithDefault(request, "loc", "location", null));
        String net = CrocusWebAccess.extractParam(request, "net", "network");
        String sta = CrocusWebAccess.extractParam(request, "sta", "station");
        String chan = CrocusWebAccess.extractParam(request, "cha", "channel");
        int year = CrocusWebAccess.extractIntParam(request, "year");
        int day = CrocusWebAccess.extractIntParam(request, "day");
        Calendar cal = Calendar.getInstance(MSeedColumnFamilyUtil.GMT_TIMEZONE);
        // clear() zeroes every field, including hours, minutes, seconds and milliseconds, so the
        // page starts at UTC midnight of the requested day.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, day);
        long dayStart = cal.getTimeInMillis();
        MicroSecondDate begin = new MicroSecondDate(new Date(dayStart));
        // The window ends one millisecond before the next midnight (86400000 ms is one day), so
        // the next day's first second is left out.
        MicroSecondDate end = new MicroSecondDate(new Date(dayStart + 86400000L - 1));
        OneSecMinMaxData.storeMissing(keyspace, ttl, net, sta, loc, chan, begin, end);

        response.setContentType("text/html");
        PrintWriter out = new PrintWriter(response.getOutputStream());
        // The codes come from the request, so they are escaped before going into the HTML; year
        // and day are ints.
        String title = escapeHtml(net + "." + sta + "." + loc + "." + chan) + " " + year + "/" + day;
        out.println("<html>");
        out.println("<head><title>" + title + "</title>");
        out.println("  <script type=\"text/javascript\">");
        // each entry: seconds into the day, min, max
        out.println("    var d = [");
        // Each column becomes one array entry as it is read. The trailing comma after the last
        // entry is allowed in JavaScript array literals.
        new OneSecMinMaxExtractor(keyspace).extract(net, sta, loc, chan, begin, end, new ColumnProcessor<Long>() {

            public boolean process(Column<Long> col) {
                OneSecMinMax mm = new OneSecMinMax(col);
                out.println("[" + (mm.getSecond() - dayStart / 1000) + "," + mm.getMin() + "," + mm.getMax() + "],");
                return true;
            }

            public void doFirst() {}

            public void doLast() {}
        });
        out.println("    ];");
        out.println("    function draw() {");
        out.println("      var canvas = document.getElementById('heli');");
        out.println("      var ctx = canvas.getContext('2d');");
        out.println("      var left = 30, lineHeight = canvas.height / 24, mean = 0, amp = 1;");
        // The mean is the average of the (min+max)/2 midpoints. amp is the largest excursion from
        // that mean, at least 1, so a flat day never divides by zero.
        out.println("      for (var i = 0; i < d.length; i++) { mean += (d[i][1] + d[i][2]) / 2 / d.length; }");
        out.println("      for (var i = 0; i < d.length; i++) {");
        out.println("        amp = Math.max(amp, mean - d[i][1], d[i][2] - mean);");
        out.println("      }");
        // The largest excursion fills half of each hour line's height, one twenty-fourth of the
        // canvas. An hour's 3600 seconds span the width right of the 30-pixel label margin; at
        // width 1230 that is 1200/3600, a third of a pixel per second.
        out.println("      var ampScale = lineHeight / 2 / amp, timeScale = (canvas.width - left) / 3600;");
        out.println("      for (var h = 0; h < 24; h++) { ctx.fillText(h, 2, (h + 0.5) * lineHeight); }");
        out.println("      ctx.beginPath();");
        out.println("      for (var i = 0; i < d.length; i++) {");
        out.println("        var x = left + (d[i][0] % 3600) * timeScale;");
        out.println("        var y = (Math.floor(d[i][0] / 3600) + 0.5) * lineHeight;");
        // Each second is drawn as a vertical stroke from max down to min; the extra half pixel
        // keeps a second with equal min and max visible.
        out.println("        ctx.moveTo(x, y - (d[i][2] - mean) * ampScale);");
        out.println("        ctx.lineTo(x, y - (d[i][1] - mean) * ampScale + 0.5);");
        out.println("      }");
        out.println("      ctx.stroke();");
        out.println("    }");
        out.println("  </script>");
        out.println("  <style type=\"text/css\">");
        out.println("    canvas { border: 1px solid black; }");
        out.println("  </style>");
        out.println("</head>");
        out.println("<body onload=\"draw();\">");
        out.println("  <p>" + title + "</p>");
        out.println("  <canvas id=\"heli\" width=\"1230\" height=\"960\"></canvas>");
        out.println("</body>");
        out.println("</html>");
        // Closing the writer flushes the page into the response.
        out.close();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Keyspace keyspace;

    private Integer ttl;

    private static final Logger logger = LoggerFactory.getLogger(OneSecMinMaxCanvas.class);
}
