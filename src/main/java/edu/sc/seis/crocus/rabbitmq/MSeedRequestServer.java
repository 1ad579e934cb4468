/*
 * Runs the request side of the broker exchange. It declares a durable direct exchange and a
 * durable request queue whose messages expire after 60 seconds, then binds them. It then starts
 * three MSeedRequestWorker consumers, each on its own channel and each with its own SimpleExtract
 * over the shared Cassandra keyspace. play blocks for 60 seconds and then closes the connection,
 * so workers serve requests only during that minute. main builds the properties and the keyspace
 * before calling play.
 */
package edu.sc.seis.crocus.rabbitmq;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import edu.sc.seis.crocus.cassandra.SimpleExtract;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSeedRequestServer {
    
    /** props gives the broker account, crocus.mq.username and crocus.mq.password. */
    public MSeedRequestServer(Keyspace ks, Properties props) {
        keyspace = ks;
        this.props = props;
    }
   
    public void play() throws IOException{
        String userName = props.getProperty("crocus.mq.username");
        String password = props.getProperty("crocus.mq.password");
        String virtualHost = "crocusvhost";
        String hostName = "mq-broker.example";
        int portNumber = 5672;
        String exchangeName = "crocusExchange";
        String queueName = "crocusRequest";
        String routingKey = "request";

        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername(userName);
        factory.setPassword(password);
        factory.setVirtualHost(virtualHost);
        factory.setHost(hostName);
        factory.setPort(portNumber);

        Connection conn = factory.newConnection();
        Channel channel = conn.createChannel();
        // The exchange is declared durable and of type direct, so only messages whose routing key
        // equals "request" reach the bound queue.
        channel.exchangeDeclare(exchangeName, "direct", true);
        Map<String, Object> queueConfig = new HashMap<String, Object>();
        queueConfig.put("x-message-ttl", 60000); // message expires after 60 seconds

        // Durable, not exclusive and not auto-delete, so the queue outlives this connection; the
        // TTL applies to each message in it.
        channel.queueDeclare(queueName, true, false, false, queueConfig);
        channel.queueBind(queueName, exchangeName, routingKey);

        // With prefetch 1 and manual ack, each worker holds at most one unacknowledged request, so
        // waiting requests stay in the queue for whichever worker frees up first.
        int prefetchCount = 1;
        channel.basicQos(prefetchCount);
        boolean autoAck = false; // manual ack
        int numWorkers = 3;
        for (int workerNum = 0; workerNum < numWorkers; workerNum++) {
            // each worker gets own channel
            Channel workerChannel = conn.createChannel();
            workerChannel.basicQos(prefetchCount);
            // Each worker has its own extractor; all of them share one keyspace.
            SimpleExtract extractor = new SimpleExtract(keyspace);
            MSeedRequestWorker work = new MSeedRequestWorker(workerNum, workerChannel, conn, extractor);
            // Consumer tags are made unique per worker by appending its number.
            workerChannel.basicConsume(queueName, autoAck, "myConsumerTag"+workerNum, work);
        }
        // keep the main thread from exiting while workers run
        try {
            Thread.sleep(60 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        channel.close();
        // Closing the connection also closes every worker channel, which stops consumption.
        conn.close();
    }
    
    
    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        // Properties fall back to the JVM system properties. Each "-p file" argument loads that
        // file over them in order, so later files win.
        Properties props = new Properties(System.getProperties());
        for (int i = 0; i < args.length; i++) {
            if(args[i].equals("-p") && i < args.length-1) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(args[i+1]))) {
                    props.load(in);
                }
            }
        }
        // The same properties configure log4j, after the basic console setup above.
        PropertyConfigurator.configure(props);
        // Node discovery is off, so the connection pool uses only the seeds from crocus.hostport,
        // which defaults to the local Thrift port.
        AstyanaxContext<Keyspace> context = new AstyanaxContext.Builder()
                .forCluster(props.getProperty("crocus.clustername", "Crocus"))
                .forKeyspace(props.getProperty("crocus.keyspace", "crocus"))
                .withAstyanaxConfiguration(new AstyanaxConfigurationImpl()
                        .setDiscoveryType(NodeDiscoveryType.NONE)
                        )
                .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("MyConnectionPool")                       
                        .setPort(9160)
                        .setMaxConnsPerHost(3)
                        .setSeeds(props.getProperty("crocus.hostport", "127.0.0.1:9160"))
                        )
                .withConnectionPoolMonitor(new CountingConnectionPoolMonitor())
                .buildKeyspace(ThriftFamilyFactory.getInstance());

        context.start();
        Keyspace keyspace = context.getEntity();
        logger.info("Connect to keyspace ");
        
        MSeedRequestServer server = new MSeedRequestServer(keyspace, props);
        server.play();
    }
  
    private Keyspace keyspace;
    private Properties props;
    private static final Logger logger = LoggerFactory.getLogger(MSeedRequestServer.class);
}
