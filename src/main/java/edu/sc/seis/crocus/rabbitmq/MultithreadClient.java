/*
 * Sends channel time-window requests over RabbitMQ and collects the miniSEED records that come
 * back on a private reply queue. The constructor declares the reply queue and starts a consumer on
 * it before any request goes out, so the first reply already has a listener. Each request carries
 * a random correlation ID and the reply queue's name. The consumer files each parsed reply record
 * under its correlation ID in a map it shares with the rest of the instance, and an empty reply
 * marks the end of a sequence. main declares the broker objects, then runs two clients, each on
 * its own thread with its own pair of channels.
 */
package edu.sc.seis.crocus.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.BasicConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultithreadClient implements Runnable {

    public MultithreadClient(Channel sendChannel, Channel replyChannel) throws Exception {
        this.sendChannel = sendChannel;
        this.replyChannel = replyChannel;
        // queueDeclare with no arguments asks the broker for a server-named, exclusive,
        // auto-delete queue, so the queue belongs to this connection alone.
        replyQueueName = replyChannel.queueDeclare().getQueue();
        
        setupReceiveReply();
        System.out.println("Constructor done");
    }

    /**
     * Copies the network, station, site and channel codes and both times from the request filter
     * into a ChannelTimeWindow and sends that.
     */
    public void sendRequest(RequestFilter rf) throws IOException {
        ChannelTimeWindow ctw = new ChannelTimeWindow(rf.channel_id.network_id.network_code, 
                                                      rf.channel_id.station_code, 
                                                      rf.channel_id.site_code, 
                                                      rf.channel_id.channel_code, 
                                                      new MicroSecondDate(rf.start_time),
                                                      new MicroSecondDate(rf.end_time));
        sendRequest(ctw);
    }
    
    /*
     *  Return correlation ID for the request. Client beware - multiple reply messages may return  
     */
    public String sendRequest(ChannelTimeWindow ctw) throws IOException {
        // Concurrent requests all reply on the same queue, so a fresh UUID per call is what keeps
        // their replies apart; replyTo tells the server where to send them.
        byte[] messageBodyBytes = ctw.toBytes();
        String corrId = UUID.randomUUID().toString();

        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(corrId).replyTo(replyQueueName).build();
        sendChannel.basicPublish(exchangeName, routingKey, props, messageBodyBytes);
        return corrId;
    }

    void setupReceiveReply() throws Exception {
        // With manual acknowledgement, a reply leaves the queue only once handleDelivery reaches
        // basicAck at its end.
        boolean autoAck = false;
        replyChannel.basicConsume(replyQueueName, 
                               autoAck, 
                               UUID.randomUUID().toString(), 
                               new DefaultConsumer(replyChannel) {
                                    // Each reply body is either one miniSEED record for the
                                    // request named by its correlation ID, or empty to mark that
                                    // no more records follow for it.
                                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                                        String routingKey = envelope.getRoutingKey();
                                        String contentType = properties.getContentType();
                                        long deliveryTag = envelope.getDeliveryTag();
                                        logger.info("message: " + routingKey + " " + contentType + " " + deliveryTag + " " + ((body == null) ?
                                                                                                                           "null" :
                                                                                                                           body.length));
                                        if(body != null && body.length != 0) {
                                            try {
                                                DataRecord response = (DataRecord) DataRecord.read(body);
                                                System.out.println("response: " + properties.getCorrelationId() + " " + body.length + " " + response.getHeader());
                                                // The first record for an ID creates its list, and
                                                // later records append in arrival order.
                                                List<DataRecord> cacheList = resultCache.get(properties.getCorrelationId());
                                                if (cacheList == null) {
                                                    cacheList = new ArrayList<DataRecord>();
                                                    resultCache.put(properties.getCorrelationId(), cacheList);
                                                }
                                                cacheList.add(response);
                                            } catch(SeedFormatException e) {
                                                // A record that fails to parse is logged and
                                                // dropped, but the message is still acknowledged
                                                // below.
                                                logger.error("Problem parsing mseed", e);
                                            }
                                        } else {
                                            System.out.println("End sequence: " + properties.getCorrelationId());
                                        }
                                        // Every delivery is acknowledged, whether parsed, dropped
                                        // or an end marker, so none is redelivered; false limits
                                        // the ack to this one tag.
                                        getChannel().basicAck(deliveryTag, false);
                                    }
                               });
    }
    
    /**
     * Closing the reply channel also ends its consumer, so replies that arrive after this are not
     * received by this client.
     */
    public void close() throws IOException {
        sendChannel.close();
        replyChannel.close();
    }
    
    Channel sendChannel, replyChannel;
    String replyQueueName;

    /*
     * TODO Result cache
     *         ** Write as each result comes in 
     *         ** Empty the cache in the client after the request 
     */
    HashMap<String, List<DataRecord>> resultCache = new HashMap<String, List<DataRecord>>();

    static String exchangeName = "crocusExchange";
    static String queueName = "crocusRequest";
    static String routingKey = "request";
    
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        String userName = System.getProperty("crocus.mq.username");
        String password = System.getProperty("crocus.mq.password");
        String virtualHost = "crocusvhost";
        String hostName = "mq-broker.example";
        int portNumber = 5672;

        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername(userName);
        factory.setPassword(password);
        factory.setVirtualHost(virtualHost);
        factory.setHost(hostName);
        factory.setPort(portNumber);
        Connection conn = factory.newConnection();
        Channel channel = conn.createChannel();
        channel.exchangeDeclare(exchangeName, "direct", true);
        // the queue's arguments as MSeedRequestServer declares it
        HashMap<String, Object> queueConfig = new HashMap<String, Object>();
        // Requests wait at most 60000 ms in the queue; these arguments must match the server's,
        // since RabbitMQ refuses to redeclare an existing queue with different arguments.
        queueConfig.put("x-message-ttl", 60000);
        channel.queueDeclare(queueName, true, false, false, queueConfig);
        channel.queueBind(queueName, exchangeName, routingKey);
        
        int numThreads = 2;
        List<Thread> threadList = new ArrayList<Thread>();
        for(int t=0; t<numThreads; t++) {
            // Each client gets its own send and reply channels on the one connection, so the
            // threads never share a channel.
            MultithreadClient client = new MultithreadClient(conn.createChannel(), conn.createChannel());
            Thread thread = new Thread(client);
            // Daemon threads do not keep the JVM alive, so the program ends after main returns
            // whether or not the clients have finished.
            thread.setDaemon(true);
            thread.start();
            threadList.add(thread);
        }
        // The ten-second wait gives the clients time to send and receive before the connection
        // closes, which also closes every channel created on it.
        Thread.sleep(10000);

        System.out.println("End of main");
        channel.close();
        conn.close();
    }

    @Override
    public void run() {
        System.out.println("Begin run");
        try {
            MicroSecondDate now = ClockUtil.now();
            TimeInterval tenMin = new TimeInterval(10, UnitImpl.MINUTE);
            // Walks back from the current time in ten-minute steps: with now = T, the first
            // request covers T-20 to T-10 min and the tenth covers T-110 to T-100 min, so the
            // windows are contiguous.
            for(int t=0; t<10; t++) {
                now = now.subtract(tenMin);
                sendRequest(new ChannelTimeWindow("CO", "JSC", "00", "HHZ", now.subtract(tenMin), now));
            }
            // The one-second pause gives replies time to arrive before close() stops the consumer.
            Thread.sleep(1000);
            System.out.println("Done sleeping, close");
            close();
        } catch(Exception e) {
            logger.error("Problem sending requests", e);
        }
    }
    
    private static final Logger logger = LoggerFactory.getLogger(MultithreadClient.class);
}
