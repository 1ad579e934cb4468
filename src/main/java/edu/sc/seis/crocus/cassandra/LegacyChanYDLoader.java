/*
 * Command-line entry point that connects to the Cassandra keyspace and runs
 * ChannelYearDayWriter.legacyLoad once, rebuilding the channel year-day family from the miniSEED
 * data. Settings come from system properties, overlaid by any properties file named after -p, and
 * the same properties configure log4j. A missing crocus.daystolive exits the process with status
 * 1. Any other failure is logged and main returns normally.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolType;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyChanYDLoader {

    public static void main(String[] args) {
        try {
            BasicConfigurator.configure();
            Properties props = new Properties(System.getProperties());
            // Each -p loads its file into props in turn, so later files override earlier keys and
            // every file overrides system properties, which act only as defaults. A trailing -p
            // with no path is ignored.
            for(int i = 0; i < args.length; i++) {
                if(args[i].equals("-p") && i < args.length-1) {
                    try (InputStream in = new BufferedInputStream(new FileInputStream(args[i+1]))) {
                        props.load(in);
                    }
                }
            }
            PropertyConfigurator.configure(props);
            // Builds a Thrift connection with ring-describe node discovery and a token-aware pool
            // of up to 10 connections per host. Cluster, keyspace and seed hosts come from
            // crocus.* properties, with the defaults given inline.
            final AstyanaxContext<Keyspace> context = new AstyanaxContext.Builder()
                    .forCluster(props.getProperty("crocus.clustername", "Crocus"))
                    .forKeyspace(props.getProperty("crocus.keyspace", "crocus"))
                    .withAstyanaxConfiguration(new AstyanaxConfigurationImpl()
                                                       .setDiscoveryType(NodeDiscoveryType.RING_DESCRIBE)
                                                       .setConnectionPoolType(ConnectionPoolType.TOKEN_AWARE)
                    )
                    .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("MyConnectionPool")
                                                             .setPort(9160).setMaxConnsPerHost(10)
                                                             .setSeeds(props.getProperty("crocus.hostport", "127.0.0.1:9160"))
                    )
                    .withConnectionPoolMonitor(new CountingConnectionPoolMonitor())
                    .buildKeyspace(ThriftFamilyFactory.getInstance());
            context.start();
            Keyspace keyspace = context.getClient();
            logger.info("Connect to keyspace " + keyspace.getKeyspaceName() + " with partitioner " + keyspace
                    .describePartitioner());
            if(props.getProperty("crocus.daystolive") == null) {
                logger.warn("crocus.daystolive not defined");
                System.exit(1);
            }
            // Days are converted to seconds, so 30 days gives 2,592,000, to which the writer adds
            // one more day. The constructor also loads the current channelyearday family and
            // starts its daemon reload timer. A non-numeric value throws NumberFormatException,
            // which the catch below logs.
            ChannelYearDayWriter cydw = new ChannelYearDayWriter(context, Integer.parseInt(props.getProperty("crocus.daystolive"))* 86400);
            cydw.legacyLoad(context.getClient());
            logger.info("Finished legacy load");
        } catch(Throwable tt) {
            logger.warn("Unable to legacy load", tt);
        }
    }
    private static final Logger logger = LoggerFactory.getLogger(LegacyChanYDLoader.class);

}
