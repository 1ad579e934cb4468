/*
 * Runs a seismogram data center backed by Cassandra. Construction builds an Astyanax context from
 * the server properties and starts a daemon thread running a CrocusWriter over a DataRecordQueue
 * created with 10000. It also requires the remote data center's name and DNS properties. start
 * optionally launches a SeedLink client that feeds the writer's queue. getServant lazily combines
 * the writer, a local Cassandra data center and a remote data center into one BudLightCachingDC.
 * stop shuts these down in order and then waits until the queue is empty.
 */
package edu.sc.seis.crocus.dhi;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import edu.sc.seis.cormorant.AbstractController;
import edu.sc.seis.cormorant.seismogram.BudLightCachingDC;
import edu.sc.seis.cormorant.seismogram.BudLightController;
import edu.sc.seis.cormorant.seismogram.BudLightSeedLink;
import edu.sc.seis.cormorant.seismogram.DataRecordQueue;
import edu.sc.seis.crocus.cassandra.CrocusWriter;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.fissuresUtil.cache.BulletproofVestFactory;
import edu.sc.seis.fissuresUtil.cache.ProxySeismogramDC;
import edu.sc.seis.fissuresUtil.cache.ResetWithoutRetryStrategy;
import edu.sc.seis.fissuresUtil.namingService.FissuresNamingService;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.Servant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrocusController extends AbstractController {

    public CrocusController(Properties confProps, String propertyPrefix, ORB orb) throws ConnectionException {
        super(confProps, propertyPrefix, orb);
        // Field initializers, including context and writer, have already run at this point,
        // because Java runs them after the superclass constructor and before this body.
        Thread thread = new Thread(writer, "glowwromwriter");
        thread.setDaemon(true);
        thread.start();
        // remote server
        remoteName = getProperty("remoteDC.name");
        remoteDNS = getProperty("remoteDC.dns");
        // The check runs after the writer thread has started, so a missing remoteDC.name or
        // remoteDC.dns property throws while that daemon thread is already running.
        if(remoteName == null || remoteDNS == null) {
            throw new IllegalArgumentException("Remote server cannot be null: " + remoteDNS + "  " + remoteName);
        }
    }

    @Override
    public void start(ORB orb, FissuresNamingService ns) throws Exception {
        // Stored first, because getServant reads ns to reach the remote data center.
        this.ns = ns;
        // SeedLink is started only when a commands file property is configured; otherwise seedlink
        // stays null and stop skips it.
        if(getConfigProps().containsKey(getPropertyKey("seedlink.commands"))) {
            logger.info("Starting seedlink with commands file = " + getProperty("seedlink.commands"));
            // SeedLink records go into the writer's queue, the same queue that stop waits on.
            seedlink = new BudLightSeedLink(writer.getQueue());
            seedlink.setCommands(BudLightSeedLink.loadCommands(getProperty("seedlink.commands")));
            seedlink.setMaxRecords(-1);
            seedlink.setLocIdFilter(new String[] {"  ", "00"});
            Thread slThread = new Thread(seedlink, "SeedLink");
            slThread.setDaemon(true);
            slThread.start();
        }
        super.start(orb, ns);
    }

    @Override
    public void stop(ORB orb, FissuresNamingService ns) throws Exception {
        // Order matters here. SeedLink stops first so no new records arrive, then the servant
        // stops, then this method waits until the writer has emptied the queue and stored its last batch.
        if(seedlink != null) {
            seedlink.stop();
        }
        super.stop(orb, ns);
        DataRecordQueue queue = writer.getQueue();
        synchronized(queue) {
            // The loop wakes the writer and waits, and it returns only once the queue size reaches
            // zero and the writer holds no batch.
            while(queue.getSize() > 0 || writer.isWriting()) {
                queue.notifyAll();
                // wait releases the queue lock until another thread notifies the queue, and its
                // InterruptedException propagates out of stop.
                queue.wait();
            }
        }
    }

    public Servant getServant() throws Exception {
        // Built on the first call and reused afterward. It needs ns, which stays null until start
        // stores it.
        if(servant == null) {
            localOps = new CrocusDataCenter(context.getEntity());
            remoteOps = BulletproofVestFactory.vestSeismogramDC(remoteDNS,
                                                                remoteName,
                                                                ns,
                                                                new ResetWithoutRetryStrategy());
            servant = new BudLightCachingDC(writer, localOps, remoteOps);
        }
        return servant;
    }

    /**
     * Runs after the superclass constructor, so the property prefix this call reads is already
     * set.
     */
    AstyanaxContext<Keyspace> context = SimpleExtract.configureContext(getPropertiesForServer(getPropertyPrefix()));
    String remoteName;
    String remoteDNS;
    /**
     * Declared after context, which it reads, so it must stay below that field.
     */
    CrocusWriter writer = new CrocusWriter(context, new DataRecordQueue(10000));
    FissuresNamingService ns;
    CrocusDataCenter localOps;
    ProxySeismogramDC remoteOps;
    BudLightCachingDC servant;
    BudLightSeedLink seedlink;
    private static final Logger logger = LoggerFactory.getLogger(BudLightController.class);
}
