/*
 * Renders a channel's waveform as an HTML page whose script draws the trace on a 1000 by 500
 * canvas. doGet resolves the channel and time window, then hands a DataRecordProcessor to
 * SimpleExtract. The processor writes the page head and the start of the draw() function, turns
 * each record's samples into canvas moveTo and lineTo calls, and strokes the path in doLast. After
 * extraction, doGet writes the rest of the script and the page body, so the page is only complete
 * when these steps run in that order. Long windows are thinned by keeping each group's minimum and
 * maximum sample.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.Keyspace;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.iris.dmc.seedcodec.CodecException;
import edu.iris.dmc.seedcodec.DecompressedData;
import edu.sc.seis.crocus.cassandra.DataRecordProcessor;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;
import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.seisFile.mseed.DataRecord;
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
 * Servlet that draws data from cassandra as a plot on an html canvas.
 * 
 */
public class CanvasOutput extends HttpServlet {

    /**
     * One SimpleExtract is built here and used by every request this servlet serves.
     */
    public CanvasOutput(Keyspace keyspace) {
        this.keyspace = keyspace;
        extractor = new SimpleExtract(keyspace);
    }

    /*
     * TODO
     * 
     * Set ctx. values before calls to ctx.moveTo() and ctx.lineTo But maybe not set too
     * often???
     * 
     * ctx.strokeStyle = 'red'; ctx.fillStyle = 'rgba(225,225,225,0.5)';
     * 
     * ctx.lineWidth = 1; ctx.linewidth = 1;
     */

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle  " + request.getRequestURI() + "  " + request.getQueryString());
        try {
            // The location comes directly from the request, and a missing value or "--" means the
            // empty location code.
            String tmploc = request.getParameter("loc");
            if(tmploc == null) {
                tmploc = "";
            }
            if (tmploc.equals("--")) tmploc = "";
            final String net = extractParam(request, "net");
            final String sta = extractParam(request, "sta");
            final String loc = tmploc;
            final String chan = extractParam(request, "cha");
            // Without end, the window ends now; without start, it covers DEFAULT_INTERVAL, the ten
            // minutes before end.
            String value = request.getParameter("end");
            final MicroSecondDate end;
            if(value != null) {
                end = new MicroSecondDate(extractParam(request, "end"));
            } else {
                end = ClockUtil.now();
            }
            value = request.getParameter("start");
            final MicroSecondDate start;
            if(value != null) {
                start = new MicroSecondDate(extractParam(request, "start"));
            } else {
              start = end .subtract(DEFAULT_INTERVAL);
            }
            // The window length in seconds sets the samples per group; the default window gives
            // 600 s.
            final double requestSeconds = end.subtract(start).getValue(UnitImpl.SECOND);

            final PrintWriter out = new PrintWriter(response.getOutputStream());

            DataRecordProcessor drProcess = new DataRecordProcessor() {
                // The processor's fields carry state across records, so a group of samples can
                // span the end of one record and the start of the next.
                double samplesPerPixel = 1;

                boolean started = false;

                @Override
                public void doFirst() {
                    started = true;
                    // Content type and status are set before any page text is written.
                    response.setContentType("text/html");
                    response.setStatus(HttpServletResponse.SC_OK);
                    out.println("<html>\n");
                    out.println("<head><title>" + escapeHtml(net) + "." + escapeHtml(sta) + "." + escapeHtml(loc) + "."
                            + escapeHtml(chan) + "</title>");
                    out.println("    <script type=\"text/javascript\">");
                    out.println("      function draw(){");
                    out.println("        var canvas = document.getElementById('tutorial');");
                    out.println("        if (canvas.getContext){");
                    out.println("          var ctx = canvas.getContext('2d');");
                    // timeScale maps seconds from the window start to pixels: a 600 s window on
                    // the 1000-pixel canvas gives about 1.667 pixels per second, so a sample 300 s
                    // in lands at x = 500.
                    out.println("          var timeScale = canvas.width/"
                            + end.subtract(start).getValue(UnitImpl.SECOND) + ";");
                    out.println("          var maxAmp = 1000.0;");
                    // ampScale puts 1000 counts at half the canvas height; with the translate to
                    // mid-height and the y-axis flip below, positive counts plot upward from the
                    // centre line.
                    out.println("          var ampScale = canvas.height/2/maxAmp;");
                    out.println("          ctx.save();");
                    out.println("          ctx.translate(0, canvas.height/2);");
                    out.println("          ctx.scale(1, -1);");
                    out.println("          ctx.beginPath();");
                    // Draws the zero line across the canvas as its own path, then begins the trace
                    // path.
                    out.println("          ctx.moveTo(0, 0);");
                    out.println("          ctx.lineTo(canvas.width, 0);");
                    out.println("          ctx.stroke();");
                    out.println("          ctx.beginPath();");
                    out.println("          ctx.moveTo(0, 0);");
                }

                // sampleInPixel counts the samples in the current group; minVal and maxVal start
                // at the opposite integer extremes, so the first sample of a group sets both.
                int sampleInPixel = 0;

                int minVal = Integer.MAX_VALUE;

                double minValOffset = 0;

                int maxVal = Integer.MIN_VALUE;

                double maxValOffset = 0;

                boolean firstSample = true;

                @Override
                public boolean process(DataRecord dr) {
                    try {
                        // samplesPerPixel is span * sample rate / MAX_PIXELS (5000). For
                        // example, 600 s at 100 sps gives 12 samples per step.
                        samplesPerPixel = requestSeconds * dr.getHeader().getSampleRate()
                                / MAX_PIXELS;
                        DecompressedData data = dr.decompress();
                        int[] dataInt = data.getAsInt();
                        // drStart and samplePeriod place sample i at drOffset + i * samplePeriod
                        // seconds from the window start.
                        MicroSecondDate drStart = FissuresConvert.getMicroSecondTime(dr.getHeader()
                                .getStartBtime());
                        double samplePeriod = FissuresConvert.convertSampleRate(dr)
                                .getPeriod()
                                .getValue(UnitImpl.SECOND);
                        double drOffset = drStart.subtract(start)
                                .getValue(UnitImpl.SECOND);
                        // The trace begins at the first sample of the first record rather than at
                        // the origin set in doFirst.
                        if(firstSample) {
                            // first sample
                            firstSample = false;
                            out.println("       ctx.moveTo(timeScale*" + drOffset
                                    + ", ampScale*" + dataInt[0] + ");");
                        }

                        for(int i = 0; i < dataInt.length; i++) {
                            sampleInPixel++;
                            if(dataInt[i] < minVal) {
                                minVal = dataInt[i];
                                minValOffset = drOffset + i * samplePeriod;
                            }
                            if(dataInt[i] > maxVal) {
                                maxVal = dataInt[i];
                                maxValOffset = drOffset + i * samplePeriod;
                            }
                            // A group closes once its count passes samplesPerPixel, so with 12
                            // samples per pixel it closes on the 13th sample.
                            if(sampleInPixel > samplesPerPixel) {
                                // Draws the group's minimum and maximum in time order: for samples
                                // 3, -2, 7 at 0.00, 0.01 and 0.02 s, the minimum -2 at 0.01 s
                                // comes before the maximum 7 at 0.02 s, so the minimum is drawn
                                // first.
                                if(minValOffset < maxValOffset) {
                                    out.println("       ctx.lineTo(timeScale*"
                                            + minValOffset + ", ampScale*" + minVal
                                            + ");");
                                    out.println("       ctx.lineTo(timeScale*"
                                            + maxValOffset + ", ampScale*" + maxVal
                                            + ");");
                                } else {
                                    out.println("       ctx.lineTo(timeScale*"
                                            + maxValOffset + ", ampScale*" + maxVal
                                            + ");");
                                    out.println("       ctx.lineTo(timeScale*"
                                            + minValOffset + ", ampScale*" + minVal
                                            + ");");
                                }
                                // Resetting the count and the extremes starts the next group
                                // afresh.
                                sampleInPixel = 0;
                                minVal = Integer.MAX_VALUE;
                                minValOffset = 0;
                                maxVal = Integer.MIN_VALUE;
                                maxValOffset = 0;
                            }
                        }
                    } catch(SeedFormatException e) {
                        // A record that fails to parse or decompress is logged, and process
                        // returns false for it.
                        logger.warn("problem parsing seed data record", e);
                        return false;
                    } catch(CodecException e) {
                        logger.warn("problem decompressing data record", e);
                        return false;
                    }
                    return true;
                }

                @Override
                public void doLast() {
                    // A window with no records still gets the page head and script start.
                    if(!started) {
                        doFirst();
                    }
                    out.println("          ctx.stroke();");
                }
            };

            logger.info("GET " + request.getRequestURI() + "  " + request.getQueryString());
            // The head and script start come from doFirst, or from doLast when the window has no
            // records.
            extractor.process(net, sta, loc, chan, start, end, drProcess);

            // The rest of the page is written after extraction, behind the head and script start
            // that doFirst wrote.
            out.println("        ctx.restore();");
            out.println("        }");
            out.println("      }");
            out.println("    </script>");
            out.println("    <style type=\"text/css\">");
            out.println("      canvas { border: 1px solid black; }");
            out.println("    </style>");
            out.println("  </head>");
            out.println("  <body onload=\"draw();\">");
            out.println("    <canvas id=\"tutorial\" width=\"1000\" height=\"500\"></canvas>");
            // Request text and channel codes are escaped before going into the page; the parsed
            // start and end times are written as they are.
            out.println("<br/><p>GET " + escapeHtml(request.getRequestURI()) + "  "
                    + escapeHtml(request.getQueryString()) + "</p>");
            out.println("<br/><p>" + escapeHtml(net) + "." + escapeHtml(sta) + "." + escapeHtml(loc) + "." + escapeHtml(chan) + "</p>");
            out.println("<br/><p>" + start + "  " + end + "</p>");
            out.println("  </body>");
            out.println("</html>\n");
            out.close();
        } catch(SeedFormatException e) {
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        }
    }

    /**
     * A missing net, sta or cha ends the request with a ServletException that names the parameter.
     */
    protected String extractParam(HttpServletRequest request, String name)
            throws ServletException {
        String value = request.getParameter(name);
        if(value == null) {
            throw new ServletException("Required parameter '" + name
                    + "' not present in request." + request.getRemoteHost());
        }
        return value;
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final TimeInterval DEFAULT_INTERVAL = new TimeInterval(10,
                                                                          UnitImpl.MINUTE);

    /**
     * A full window is split into about MAX_PIXELS groups, each drawn as two points.
     */
    public static final int MAX_PIXELS = 5000;

    private Keyspace keyspace;

    private TimeInterval maxPacketTime;

    private SimpleExtract extractor;

    private static final Logger logger = LoggerFactory.getLogger(CanvasOutput.class);
}
