/*
 * Serves FDSN dataselect-style requests by pulling miniSEED records from a Cassandra keyspace and
 * streaming their bytes into the HTTP response. GET takes a single channel and time window from
 * query parameters. POST reads a body of selection lines, each "net sta loc cha start end", and
 * runs one extraction per line. Both paths give a fresh SimpleExtract an MSeedFDSNOutputProcessor
 * bound to the response, so records are written as they are read rather than collected first. main
 * starts a standalone Jetty server that hosts only this servlet.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolType;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.crocus.cassandra.ReusePrefixedDateColumnProcessor;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.cassandra.timedData.MiniSeedTimedData;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrocusDataSelect extends HttpServlet {

    /**
     * The keyspace is shared by every request this servlet handles, and each request builds its
     * own SimpleExtract around it.
     */
    public CrocusDataSelect(Keyspace keyspace) {
        this.keyspace = keyspace;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle get " + request.getRequestURL() + "  " + request.getQueryString());
        try {
            // The location may be given as "loc" or "location". A missing value and the FDSN "--"
            // placeholder both become the empty string, so all three forms select the same blank
            // location code.
            String loc = CrocusWebAccess.extractParamWithDefault(request, "loc", "location", null);
            if (loc == null) {
                loc = "";
            }
            if (loc.equals("--")) {
                loc = "";
            }
            // Only the exact value nodata=404 sets the flag. Any other value, or no value, leaves
            // it false, and the flag is handed to the output processor's constructor.
            boolean nodata404 = false;
            String value = request.getParameter("nodata");
            if (value != null && value.equals("404")) {
                nodata404 = true;
            }
            MSeedFDSNOutputProcessor drProcess = new MSeedFDSNOutputProcessor(response, nodata404);
            SimpleExtract extractor = new SimpleExtract(keyspace);
            // net, sta, cha, start and end are required. extractParam throws a ServletException
            // for the first one missing, before any extraction starts, and the raw start and end
            // strings go straight to the MicroSecondDate constructor.
            extractor.process(CrocusWebAccess.extractParam(request, "net", "network"),
                              CrocusWebAccess.extractParam(request, "sta", "station"),
                              loc,
                              CrocusWebAccess.extractParam(request, "cha", "channel"),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "start", "starttime")),
                              new MicroSecondDate(CrocusWebAccess.extractParam(request, "end", "endtime")),
                              MiniSeedTimedData.MSEED_PREFIX,
                              drProcess);
        } catch(SeedFormatException e) {
            // A record format failure is logged together with the query string and rethrown, so
            // the container reports the request as failed.
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Handle post " + request.getRequestURL() + "  " + request.getQueryString());
        try {
            // The POST path has no nodata option, so the flag here is always false.
            boolean nodata404 = false;
            // No charset is given, so the body is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
            String line = reader.readLine();
            // An empty body is rejected before any output has been written.
            if (line == null) {
                throw new ServletException("POST data is empty");
            }
            // Leading quality=, minimumlength= and longestonly= lines are skipped without being
            // applied. Only those before the first selection line are skipped here; a later one
            // splits into fewer than six fields and is warned about and dropped by the loop below.
            while (line != null && (line.startsWith("quality=") || line.startsWith("minimumlength=") || line.startsWith("longestonly="))) {
                // ignore
                line = reader.readLine();
            }
            logger.debug("POST: " + line);
            MSeedFDSNOutputProcessor drProcess = new MSeedFDSNOutputProcessor(response, nodata404);
            // Every line's extraction feeds this one wrapper, which passes columns on to
            // drProcess, so all selections are written into the same response.
            ReusePrefixedDateColumnProcessor middleDrProcess = new ReusePrefixedDateColumnProcessor(drProcess);
            // Times must look like 2000-01-01T00:00:00 and are read as GMT.
            // DateFormat.parse(String) ignores trailing text, so a value such as
            // 2000-01-01T00:00:00.5 parses to the whole second.
            SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            longFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleExtract extractor = new SimpleExtract(keyspace);
            while (line != null) {
                // Fields are split on runs of spaces only, so "IU  ANMO -- BHZ t1 t2" yields six
                // items. A tab does not separate fields, and any fields after the sixth are
                // ignored.
                String[] items = line.split(" +");
                if (items.length < 6) {
                    logger.warn("bad line, ignoring '" + line + "'");
                    // ignore
                    line = reader.readLine();
                    continue;
                }
                logger.info("Process: " + line);
                String loc = items[2];
                if (loc == null) {
                    loc = "";
                }
                // As with GET, "--" is turned into the empty location code.
                if (loc.equals("--")) {
                    loc = "";
                }
                // A time that fails to parse aborts the whole request with a ParseException, even
                // if earlier lines have already written records.
                MicroSecondDate begin = new MicroSecondDate(longFormat.parse(items[4]));
                MicroSecondDate end = new MicroSecondDate(longFormat.parse(items[5]));
                extractor.process(items[0], items[1], loc, items[3], begin, end, MiniSeedTimedData.MSEED_PREFIX, middleDrProcess);
                line = reader.readLine();
            }
            // doLast runs only when the processor has recorded a doFirst call, so a body whose
            // lines never led to one skips it.
            if (drProcess.wasDoFirstCalled()) {
                drProcess.doLast();
            }
        } catch(SeedFormatException e) {
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        } catch(ParseException e) {
            logger.error(request.getQueryString(), e);
            throw new ServletException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();

        // System properties act as defaults. Each "-p file" pair is loaded in order, with later
        // files overriding earlier keys, and a trailing "-p" with no path is ignored.
        Properties props = new Properties(System.getProperties());
        for(int i = 0; i < args.length; i++) {
            if(args[i].equals("-p") && i < args.length - 1) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(args[i + 1]))) {
                    props.load(in);
                }
            }
        }
        PropertyConfigurator.configure(props);
        // The cluster name, keyspace and seed host:port come from crocus.* properties, falling
        // back to defaults. Nodes are discovered from the ring, the pool is token-aware, and each
        // host gets at most 10 connections.
        AstyanaxContext<Keyspace> context = new AstyanaxContext.Builder().forCluster(props.getProperty("crocus.clustername",
                                                                                                       "Crocus"))
                .forKeyspace(props.getProperty("crocus.keyspace", "crocus"))
                .withAstyanaxConfiguration(new AstyanaxConfigurationImpl().setDiscoveryType(NodeDiscoveryType.RING_DESCRIBE)
                                                   .setConnectionPoolType(ConnectionPoolType.TOKEN_AWARE))
                .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("MyConnectionPool").setPort(9160)
                                                         .setMaxConnsPerHost(10)
                                                         .setSeeds(props.getProperty("crocus.hostport", "127.0.0.1:9160")))
                .withConnectionPoolMonitor(new CountingConnectionPoolMonitor())
                .buildKeyspace(ThriftFamilyFactory.getInstance());
        // The context has to be started before getClient hands out a usable keyspace.
        context.start();
        Keyspace keyspace = context.getClient();
        logger.info("Connect to keyspace ");
        Server server = new Server(8080);
        ServletContextHandler servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servletContext.setContextPath("/");
        server.setHandler(servletContext);
        servletContext.addServlet(new ServletHolder(new CrocusDataSelect(keyspace)),
                                  "/fdsnws/dataselect/1/query/*");
        server.start();
        server.join();
    }

    private Keyspace keyspace;

    private static final Logger logger = LoggerFactory.getLogger(CrocusDataSelect.class);
}
