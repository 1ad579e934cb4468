/*
 * Seeds three channels into Cassandra, starts two Jetty servers on free ports with the servlets
 * mounted as the main methods mount them, and checks each web endpoint's response against the
 * seeded samples. setUp must finish seeding and wait for the asynchronous writer before any test
 * runs, and tearDown stops both servers. The helpers at the end build URLs, open connections, read
 * bodies that must arrive with status 200, and poll a condition until it holds or about 20 s pass.
 */
package edu.sc.seis.crocus.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.crocus.MSeedTestData;
import edu.sc.seis.crocus.cassandra.ChannelYearDayWriter;
import edu.sc.seis.crocus.cassandra.CrocusWriter;
import edu.sc.seis.crocus.cassandra.MSeedColumnFamilyUtil;
import edu.sc.seis.crocus.cassandra.NSLC;
import edu.sc.seis.crocus.cassandra.NSLCDay;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.cassandra.timedData.MiniSeedTimedData;
import edu.sc.seis.crocus.importer.AbstractImporter;
import edu.sc.seis.crocus.importer.DataSelectReloader;
import edu.sc.seis.crocus.plottable.OneSecMinMaxCF;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.fissuresUtil.time.ReduceTool;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web server's jobs against the Cassandra of services/services.sh, with the servlets mounted as
 * CrocusWebAccess.main and CrocusDataSelect.main mount them. Channels XW.WEBT.00.BHZ (six records
 * through the writer), XW.WEBL..BHZ (two) and XW.WEBR..BHZ (three, stored without coverage so
 * that the reload fetches them), on 2020-03-01 (day 61) from 00:00:00, 10 s each at 10 sps; sample
 * i of record k is k * 100 + i.
 */
public class CrocusWebAccessTest {

    /**
     * Epoch milliseconds of the first record's start; record k starts at T0 + k * 10000.
     */
    static final long T0 = 1583020800000L;

    /**
     * The query window shared by most tests, covering all six 10 s records that start within the
     * first minute.
     */
    static final String WINDOW = "&cha=BHZ&start=2020-03-01T00:00:00&end=2020-03-01T00:00:59";

    /**
     * Seconds to live for every column written here; the one-second test checks a stored TTL
     * against this value.
     */
    static final int TTL = 86400;

    static Keyspace keyspace;

    /**
     * server holds all the servlets; dataSelectServer holds only a dataselect servlet for the
     * reload to fetch from.
     */
    static Server server, dataSelectServer;

    /**
     * The exact bytes of each XW.WEBT.00.BHZ record, which concat joins into expected response
     * bodies.
     */
    static ByteArrayOutputStream[] records = new ByteArrayOutputStream[6];

    @BeforeClass
    public static void setUp() throws Exception {
        AstyanaxContext<Keyspace> context = SimpleExtract.configureContext(new Properties());
        keyspace = context.getClient();
        MutationBatch m = keyspace.prepareMutationBatch();
        // Deleting the three channels' rows in all three column families lets reruns start empty;
        // the reload test first asserts that coverage is empty.
        for(NSLCDay day : new NSLCDay[] {day("WEBT", "00"), day("WEBL", ""), day("WEBR", "")}) {
            m.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), day).delete();
            m.withRow(OneSecMinMaxCF.getColFamilyDef(), day).delete();
            m.withRow(ChannelYearDayWriter.getColFamilyDef(), day.getNSLC()).delete();
        }
        m.execute();
        // The records queued below are written asynchronously by this writer.
        CrocusWriter writer = AbstractImporter.setUpCrocusWriter(context, TTL);
        AbstractImporter.startCrocusWriter(writer);
        MutationBatch seed = keyspace.prepareMutationBatch();
        for(int k = 0; k < 6; k++) {
            int[] samples = new int[100];
            for(int i = 0; i < samples.length; i++) {
                samples[i] = k * 100 + i;
            }
            Date start = new Date(T0 + k * 10000);
            records[k] = new ByteArrayOutputStream();
            records[k].write(MSeedTestData.record("XW", "WEBT", "00", "BHZ", start, 10, samples));
            // The queued record is parsed from the kept bytes, so what the writer stores is
            // exactly what concat expects.
            writer.getQueue().addWork((DataRecord)DataRecord.read(records[k].toByteArray()));
            if(k < 2) {
                writer.getQueue().addWork(MSeedTestData.dataRecord("XW", "WEBL", "", "BHZ", start, 10, samples));
            }
            if(k < 3) {
                MiniSeedTimedData td = new MiniSeedTimedData(MSeedTestData.dataRecord("XW", "WEBR", "", "BHZ", start, 10, samples));
                // Direct puts skip the writer, so WEBR gets its channel-day entry only through the
                // reload test.
                seed.withRow(MSeedColumnFamilyUtil.getMSeedColFamilyDef(), day("WEBR", "")).putColumn(td.getPrefixedDate(), td.toBytes(), TTL);
            }
        }
        seed.execute();
        // Waits until the writer has stored all six WEBT records and both WEBL records, and the
        // WEBT channel-day row exists.
        waitFor(() -> extract("WEBT", "00") == 6 && extract("WEBL", "") == 2 && hasChannelDay("WEBT", "00"));

        // mounted as in CrocusWebAccess.main
        server = new Server(0);
        ServletContextHandler servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servletContext.setContextPath("/");
        ServletContextHandler secureServletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        secureServletContext.setContextPath("/admin");
        ResourceHandler htmlResourceHandler = new ResourceHandler();
        htmlResourceHandler.setResourceBase("html");
        HandlerList handlers = new HandlerList();
        // The /admin context is listed before the root context, then static files from the html
        // directory, then DefaultHandler for anything left over.
        handlers.setHandlers(new Handler[] {secureServletContext, servletContext, htmlResourceHandler, new DefaultHandler()});
        server.setHandler(handlers);
        servletContext.addServlet(new ServletHolder(new CanvasOutput(keyspace)), "/canvas");
        servletContext.addServlet(new ServletHolder(new CrocusDataSelect(keyspace)), "/fdsnws/dataselect/1/query");
        servletContext.addServlet(new ServletHolder(new StartTimes(keyspace)), "/blocktimes");
        servletContext.addServlet(new ServletHolder(new AllChannels(keyspace)), "/allchannels");
        servletContext.addServlet(new ServletHolder(new AllColumns(keyspace)), "/allcolumns");
        servletContext.addServlet(new ServletHolder(new OneSecMinMaxCanvas(keyspace, TTL)), "/heli");
        servletContext.addServlet(new ServletHolder(new OneSecMinMaxData(keyspace, TTL, false)), "/onesecminmax");
        servletContext.addServlet(new ServletHolder(new OneSecMinMaxData(keyspace, TTL, true)), "/onesecminmaxb");
        servletContext.addServlet(new ServletHolder(new MSeedWebSocketServlet()), "/mseedwebsocket");
        // Only the admin context gets the writer's queue, so data loaded through queryauth is
        // stored by the same writer.
        secureServletContext.addServlet(new ServletHolder(new TriggerLoadDataSelect(keyspace, TTL, writer.getQueue())),
                                        "/fdsnws/dataselect/1/queryauth");
        server.start();

        // mounted as in CrocusDataSelect.main; the reload's remote dataselect service
        dataSelectServer = new Server(0);
        ServletContextHandler dsContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        dsContext.setContextPath("/");
        dataSelectServer.setHandler(dsContext);
        dsContext.addServlet(new ServletHolder(new CrocusDataSelect(keyspace)), "/fdsnws/dataselect/1/query/*");
        dataSelectServer.start();
        // Set after start so that the URL carries the bound port; the reload fetches missing data
        // from this server.
        System.setProperty(DataSelectReloader.URL_PROPERTY, url(dataSelectServer, "/fdsnws/dataselect/1/query"));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
        dataSelectServer.stop();
    }

    @Test
    public void dataSelectGetGivesTheStoredRecords() throws Exception {
        // The window covers all six records, which come back in time order.
        assertArrayEquals(concat(0, 1, 2, 3, 4, 5), body(get(server, "/fdsnws/dataselect/1/query?net=XW&sta=WEBT&loc=00" + WINDOW)));
    }

    @Test
    public void dataSelectPostSkipsOptionAndShortLines() throws Exception {
        HttpURLConnection c = get(server, "/fdsnws/dataselect/1/query");
        c.setDoOutput(true);
        c.getOutputStream().write(("quality=B\nlongestonly=false\n"
                + "XW WEBT 00 BHZ 2020-03-01T00:00:00 2020-03-01T00:00:15\n"
                + "XW WEBT 00 BHZ\n"
                + "XW WEBT 00 BHZ 2020-03-01T00:00:51 2020-03-01T00:00:55\n").getBytes());
        // The option lines with '=' and the line with only four fields are skipped; 00:00:00 to
        // 00:00:15 touches records 0 and 1, and 00:00:51 to 00:00:55 touches only record 5.
        assertArrayEquals(concat(0, 1, 5), body(c));
    }

    @Test
    public void noDataIs204Or404WithNodata404() throws Exception {
        String query = "/fdsnws/dataselect/1/query?net=XW&sta=WEBT&loc=00&cha=BHZ&start=2020-03-02T00:00:00&end=2020-03-02T01:00:00";
        // The next day has no data, so the default answer is 204, and nodata=404 turns it into
        // 404.
        assertEquals(204, get(server, query).getResponseCode());
        assertEquals(404, get(server, query + "&nodata=404").getResponseCode());
    }

    @Test
    public void missingRequiredParameterFails() throws Exception {
        // sta is left out, and the servlet answers 500.
        assertEquals(500, get(server, "/fdsnws/dataselect/1/query?net=XW&loc=00" + WINDOW).getResponseCode());
    }

    @Test
    public void ownDataSelectServerTakesDashDashForBlankLocation() throws Exception {
        // -- stands for the blank location; the body holds two WEBL records of 512 bytes each.
        assertEquals(2 * 512, body(get(dataSelectServer, "/fdsnws/dataselect/1/query?net=XW&sta=WEBL&loc=--" + WINDOW)).length);
    }

    @Test
    public void blockTimesListsRecordStarts() throws Exception {
        String[] lines = new String(body(get(server, "/blocktimes?net=XW&sta=WEBT&loc=00" + WINDOW))).trim().split("\\R");
        assertEquals(6, lines.length);
        assertTrue(lines[1], lines[1].startsWith("2020-03-01T00:00:10"));
    }

    @Test
    public void allChannelsLinksToHeliPage() throws Exception {
        String link = "/heli.html?net=XW&sta=WEBT&loc=00&cha=BHZ&year=2020&day=61";
        // Retries until the listing includes the channel's day, 2020 day 61.
        waitFor(() -> new String(body(get(server, "/allchannels?net=XW"))).contains(link));
        String page = new String(body(get(server, "/allchannels?net=XW")));
        assertTrue(page, page.contains("<p>" + url(server, "/allchannels") + "?net=XW</p>"));
        // The link is served as a static file from the html directory, and that page refers to the
        // '/heli' servlet.
        assertTrue(new String(body(get(server, link))).contains("'/heli'"));
    }

    @Test
    public void allColumnsListsRecordAndCoverageColumns() throws Exception {
        String page = new String(body(get(server, "/allcolumns?net=XW&sta=WEBT&loc=00" + WINDOW)));
        // Each record yields one zz cell, so there are six; split with -1 also counts a match at
        // the very end.
        assertEquals(6, page.split("<td>zz</td>", -1).length - 1);
        assertTrue(page, page.contains("<td>co</td>"));
    }

    @Test
    public void canvasDrawsTheRecords() throws Exception {
        String page = new String(body(get(server, "/canvas?net=XW&sta=WEBT&loc=00" + WINDOW)));
        assertTrue(page, page.contains("ctx.lineTo(timeScale*") && page.contains("<canvas"));
    }

    @Test
    public void heliDrawsTheDayFromOneSecondValues() throws Exception {
        String page = new String(body(get(server, "/heli?net=XW&sta=WEBT&loc=00&cha=BHZ&year=2020&day=61")));
        // Each entry is [second of the day, min, max]: second 0 holds samples 0 to 9 of record 0,
        // and second 59 holds samples 90 to 99 of record 5, values 590 to 599.
        assertTrue(page, page.contains("[0,0,9],") && page.contains("[59,590,599],") && page.contains("<canvas"));
    }

    @Test
    public void oneSecMinMaxComputesStoresAndLists() throws Exception {
        String[] lines = new String(body(get(server, "/onesecminmax?net=XW&sta=WEBT&loc=00" + WINDOW))).trim().split("\n");
        assertEquals(60, lines.length);
        // Second 12 falls in record 1 at samples 20 to 29, values 120 to 129; the addition runs
        // before the string join, so the first field is the epoch second.
        assertEquals(T0 / 1000 + 12 + " 120 129", lines[12]);
        int ttl = keyspace.prepareQuery(OneSecMinMaxCF.getColFamilyDef()).getKey(day("WEBT", "00"))
                .getColumn(T0 / 1000 + 12).execute().getResult().getTtl();
        // The computed values are stored with the servlet's TTL, so the remaining lifetime must be
        // above zero and at most TTL.
        assertTrue("ttl " + ttl, ttl > 0 && ttl <= TTL);
    }

    @Test
    public void oneSecMinMaxBinaryGivesLongIntInt() throws Exception {
        byte[] bytes = body(get(server, "/onesecminmaxb?net=XW&sta=WEBT&loc=00&cha=BHZ&start=2020-03-01T00:00:10&end=2020-03-01T00:00:19"));
        // Ten seconds of 16-byte entries: an 8-byte epoch second followed by two 4-byte ints for
        // min and max.
        assertEquals(10 * 16, bytes.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(T0 / 1000 + 10, in.readLong());
        assertEquals(100, in.readInt());
        // Second 10 starts record 1, samples 0 to 9, values 100 to 109.
        assertEquals(109, in.readInt());
    }

    @Test
    public void webSocketOpens() throws Exception {
        WebSocketClientFactory factory = new WebSocketClientFactory();
        factory.start();
        try {
            // The ws URL is derived from the http one; open waits at most 5 s.
            WebSocket.Connection c = factory.newWebSocketClient().open(new URI(url(server, "/mseedwebsocket").replace("http", "ws")), new WebSocket() {

                public void onOpen(Connection connection) {}

                public void onClose(int closeCode, String message) {}
            }, 5, TimeUnit.SECONDS);
            assertTrue(c.isOpen());
            c.close();
        } finally {
            factory.stop();
        }
    }

    @Test
    public void queryAuthReloadsMissingDataThroughTheWriter() throws Exception {
        assertTrue(coverage().isEmpty());
        // A 204 here still starts the reload that the wait below checks.
        assertEquals(204, get(server, "/admin/fdsnws/dataselect/1/queryauth?net=XW&sta=WEBR&loc=--" + WINDOW).getResponseCode());
        // the writer may store the three records in more than one batch, each with its own span
        waitFor(() -> reloaded().equals(Collections.singletonList(new MicroSecondTimeRange(begin(), new MicroSecondDate(new Date(T0 + 30000)))))
                && hasChannelDay("WEBR", ""));
    }

    /**
     * Merges adjacent coverage spans, so batches written separately compare as one range.
     */
    static List<MicroSecondTimeRange> reloaded() throws Exception {
        return ReduceTool.mergeMicroSecondTimeRange(coverage());
    }

    static NSLCDay day(String sta, String loc) {
        return new NSLCDay("XW", sta, loc, "BHZ", 2020, 61);
    }

    /**
     * The number of records stored for the channel between begin() and end().
     */
    static int extract(String sta, String loc) throws Exception {
        return new SimpleExtract(keyspace).extract("XW", sta, loc, "BHZ", begin(), end()).size();
    }

    static List<MicroSecondTimeRange> coverage() throws Exception {
        return new SimpleExtract(keyspace).coverage("XW", "WEBR", "", "BHZ", begin(), end());
    }

    static MicroSecondDate begin() {
        return new MicroSecondDate(new Date(T0));
    }

    /**
     * 00:00:59, the same end as WINDOW.
     */
    static MicroSecondDate end() {
        return new MicroSecondDate(new Date(T0 + 59000));
    }

    /**
     * True once the channel has any row in the channel-day column family.
     */
    static boolean hasChannelDay(String sta, String loc) throws Exception {
        return !keyspace.prepareQuery(ChannelYearDayWriter.getColFamilyDef()).getKey(new NSLC("XW", sta, loc, "BHZ"))
                .execute().getResult().isEmpty();
    }

    static byte[] concat(int... k) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int i : k) {
            records[i].writeTo(out);
        }
        return out.toByteArray();
    }

    /**
     * Uses the first connector's bound port on the loopback address.
     */
    static String url(Server s, String path) {
        return "http://127.0.0.1:" + s.getConnectors()[0].getLocalPort() + path;
    }

    /**
     * Returns the connection unopened, so callers can set it up for a POST before the request is
     * sent.
     */
    static HttpURLConnection get(Server s, String pathAndQuery) throws Exception {
        return (HttpURLConnection)new URL(url(s, pathAndQuery)).openConnection();
    }

    /**
     * Any status other than 200, including 204, fails the test before the body is read.
     */
    static byte[] body(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        return c.getInputStream().readAllBytes();
    }

    static void waitFor(Callable<Boolean> check) throws Exception {
        for(int i = 0; i < 100 && !check.call(); i++) {
            Thread.sleep(200);
        }
        // One more check after the last sleep; this assertion is what fails if the condition never
        // held within about 20 s.
        assertTrue(check.call());
    }
}
