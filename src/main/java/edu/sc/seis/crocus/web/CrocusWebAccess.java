/*
 * Starts the full Crocus web server and provides the request-parameter helpers that its servlets
 * use. main loads properties, connects to Cassandra through SimpleExtract.configureContext, and
 * builds a Jetty handler list. That list holds an /admin servlet context, a root servlet context
 * carrying the public servlets, a static-file handler over the html directory, and Jetty's
 * DefaultHandler. The parameter helpers look up a short name first, then an optional long
 * alternate, then a default. Their required variants throw ServletException when both names are
 * absent.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;

import edu.sc.seis.crocus.cassandra.CrocusWriter;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.importer.AbstractImporter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrocusWebAccess {

    /**
     * Holds static members only, so it is never instantiated.
     */
    private CrocusWebAccess() {}

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();

        // System properties act as defaults, and each "-p file" pair is loaded in order, with
        // later files overriding earlier keys.
        Properties props = new Properties(System.getProperties());
        for(int i = 0; i < args.length; i++) {
            if(args[i].equals("-p") && i < args.length - 1) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(args[i + 1]))) {
                    props.load(in);
                }
            }
        }
        PropertyConfigurator.configure(props);
        String keyPrefix = "crocus";
        AstyanaxContext<Keyspace> context = SimpleExtract.configureContext(props);
        context.start();
        Keyspace keyspace = context.getClient();
        logger.info("Connect to keyspace " + keyspace.getKeyspaceName() + " with partitioner "
                + keyspace.describePartitioner());
        // The port comes from crocus.webport and defaults to 8080. A non-numeric value throws
        // NumberFormatException at startup.
        int webport = Integer.parseInt(props.getProperty(keyPrefix + ".webport", "8080"));

        // One TTL is read here and shared by the min/max servlets and, when enabled, by the
        // reloader's writer.
        Integer ttl = AbstractImporter.extractTTL(props, keyPrefix);

        Server server = new Server(webport);
        ServletContextHandler servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servletContext.setContextPath("/");
        ServletContextHandler secureServletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
        secureServletContext.setContextPath("/admin");
        ResourceHandler htmlResourceHandler = new ResourceHandler();
        htmlResourceHandler.setDirectoriesListed(true);
        htmlResourceHandler.setWelcomeFiles(new String[] {"index.html"});

        // The relative path "html" is resolved against the process working directory.
        htmlResourceHandler.setResourceBase("html");

        HandlerList handlers = new HandlerList();
        // HandlerList offers each request to these handlers in order until one handles it. The
        // /admin context comes first so its paths are not claimed by the root context, and
        // DefaultHandler is the last resort.
        handlers.setHandlers(new Handler[] {secureServletContext,
                                            servletContext,
                                            htmlResourceHandler,
                                            new DefaultHandler()});
        server.setHandler(handlers);
        servletContext.addServlet(new ServletHolder(new CanvasOutput(keyspace)), "/canvas");
        servletContext.addServlet(new ServletHolder(new CrocusDataSelect(keyspace)), "/fdsnws/dataselect/1/query");
        servletContext.addServlet(new ServletHolder(new StartTimes(keyspace)), "/blocktimes");
        servletContext.addServlet(new ServletHolder(new AllChannels(keyspace)), "/allchannels");
        servletContext.addServlet(new ServletHolder(new AllColumns(keyspace)), "/allcolumns");
        servletContext.addServlet(new ServletHolder(new OneSecMinMaxCanvas(keyspace, ttl)), "/heli");
        servletContext.addServlet(new ServletHolder(new OneSecMinMaxData(keyspace, ttl, false)), "/onesecminmax");
        servletContext.addServlet(new ServletHolder(new OneSecMinMaxData(keyspace, ttl, true)), "/onesecminmaxb");
        servletContext.addServlet(new ServletHolder(new MSeedWebSocketServlet()), "/mseedwebsocket");
        // The reloader is enabled only when crocus.dataselectreloader equals "true", ignoring
        // case. Any other value, or no value, skips it.
        if(props.getProperty(keyPrefix + ".dataselectreloader") != null
                && props.getProperty(keyPrefix + ".dataselectreloader").equalsIgnoreCase("true")) {
            logger.info("add data select reloader as queryauth");
            // The writer is created and started before its queue goes to TriggerLoadDataSelect.
            // Because that servlet sits in the /admin context, its full path is
            // /admin/fdsnws/dataselect/1/queryauth.
            CrocusWriter writer = AbstractImporter.setUpCrocusWriter(context, ttl);
            AbstractImporter.startCrocusWriter(writer);
            ServletHolder trigLoadHolder = new ServletHolder(new TriggerLoadDataSelect(keyspace, ttl, writer.getQueue()));
            secureServletContext.addServlet(trigLoadHolder, "/fdsnws/dataselect/1/queryauth");
        } else {
            logger.info("Prop " + keyPrefix + ".dataselectreloader" + " not found, no reloader");
        }
        System.out.println("Starting jetty on port " + webport);
        server.start();
        server.join();
    }

    private static final Logger logger = LoggerFactory.getLogger(CrocusWebAccess.class);

    /**
     * Splits a comma-separated value and drops empty entries, so "IU,,II," gives [IU, II]. A
     * missing parameter defaults to "", which splits to [""] and ends as an empty, modifiable
     * list.
     */
    public static List<String> extractListParam(HttpServletRequest request, String name, String longName) {
        String rawParam = extractParamWithDefault(request, name, longName, "");
        List<String> paramAsList = new ArrayList<String>();
        paramAsList.addAll(Arrays.asList(rawParam.split(",")));
        for(Iterator<String> it = paramAsList.iterator(); it.hasNext();) {
            if(it.next().length() == 0) {
                it.remove();
            }
        }
        return paramAsList;
    }

    /**
     * When both names are present the short name wins. A null longName skips the alternate lookup,
     * and the default may itself be null.
     */
    public static String extractParamWithDefault(HttpServletRequest request,
                                                 String name,
                                                 String longName,
                                                 String defaultValue) {
        String value = request.getParameter(name);
        if(value == null && longName != null) {
            value = request.getParameter(longName);
        }
        if(value == null) {
            value = defaultValue;
        }
        return value;
    }

    public static String extractParam(HttpServletRequest request, String name) throws ServletException {
        return extractParam(request, name, null);
    }

    public static String extractParamWithDefault(HttpServletRequest request, String name, String defaultValue) {
        return extractParamWithDefault(request, name, null, defaultValue);
    }

    /**
     * Required lookup: only the short name appears in the error message, followed by the request
     * URL and query string.
     */
    public static String extractParam(HttpServletRequest request, String name, String longName) throws ServletException {
        String value = extractParamWithDefault(request, name, longName, null);
        if(value == null) {
            throw new ServletException("Required parameter '" + name + "' not present in request."
                    + request.getRequestURL() + "?" + request.getQueryString());
        }
        return value;
    }

    /**
     * The default applies only when the parameter is absent. A value that is present but empty or
     * non-numeric throws NumberFormatException.
     */
    public static int extractIntParamWithDefault(HttpServletRequest request, String name, int defaultValue) {
        String value = extractParamWithDefault(request, name, null);
        if(value != null) {
            return Integer.parseInt(value);
        }
        return defaultValue;
    }

    /**
     * A missing parameter gives a ServletException, and a non-numeric one gives a
     * NumberFormatException.
     */
    public static int extractIntParam(HttpServletRequest request, String name) throws ServletException {
        String value = extractParam(request, name);
        return Integer.parseInt(value);
    }

    /**
     * Tests if the parameter was in the request, even if the value was empty.
     * 
     * @param request
     *        incoming request
     * @param name
     *        required name
     * @param longName
     *        alternate name
     * @return true if param or alternate name exists in query
     */
    public static boolean paramExists(HttpServletRequest request, String name, String longName) {
        Map<String, String[]> map = request.getParameterMap();
        return map.keySet().contains(name) || map.keySet().contains(longName);
    }
}
