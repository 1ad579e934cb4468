/*
 * Sends channel time-window requests to the message broker and collects the miniSEED replies. The
 * constructor opens one channel for publishing and a second one that consumes a private reply
 * queue through a CachingMSeedConsumer. Each sendRequest registers its correlation id with that
 * consumer before publishing, so replies can be matched to their window. main sends a batch of
 * requests and polls the consumer until none are pending, then reports throughput.
 */
package edu.sc.seis.crocus.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;

import java.io.IOException;
import java.util.UUID;

public class MSeedRequestClient {
    
    /** The broker account is read from the system properties crocus.mq.username and crocus.mq.password. */
    public MSeedRequestClient() throws IOException {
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
        
        System.out.println("Try to connect to "+hostName+":"+portNumber);
        conn = factory.newConnection();
        // Requests and replies use separate channels, so the reply consumer's prefetch limit
        // applies only to incoming data.
        channel = conn.createChannel();
        replyChannel = conn.createChannel();
        int prefetchCount = 500;
        // Lets up to 500 unacknowledged reply messages be pushed to the consumer at once.
        replyChannel.basicQos(prefetchCount);
        consumer = new CachingMSeedConsumer(replyChannel, this);
        // queueDeclare() with no arguments creates a server-named, exclusive, auto-deleting queue,
        // so replies go only to this connection.
        replyQueueName = replyChannel.queueDeclare().getQueue();
        // Auto-ack is on, so each reply counts as handled once it is delivered to the consumer.
        replyChannel.basicConsume(replyQueueName, true, consumer);
    }
    
    /**
     * Copies the channel id and time bounds out of the request filter; the site code becomes the
     * location id. The correlation id is discarded.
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
   
    public String sendRequest(ChannelTimeWindow ctw) throws IOException {
        byte[] messageBodyBytes = ctw.toBytes();
        // A random UUID per request keys the reply stream in the consumer.
        String corrId = UUID.randomUUID().toString();
        System.out.println(corrId);
        // Registered before publishing so that the first reply cannot arrive before its id is
        // known.
        consumer.newRequest(corrId, ctw);
        
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                                    .correlationId(corrId)
                                    .replyTo(replyQueueName)
                                    .build();
        // Published to the direct exchange with the routing key that the server binds its request
        // queue to.
        channel.basicPublish(exchangeName, routingKey, props, messageBodyBytes);
        return corrId;
    }
    
    /**
     * Called by the consumer after the finished id has been removed, so the size printed counts
     * the requests still pending.
     */
    void finished(CachingMSeedConsumer consumer, String corrId) {
        System.out.println("End sequence: "+corrId+" "+consumer.inProcess.size());
    }
    
    public void close() throws IOException {
        channel.close();
        replyChannel.close();
        conn.close();
    }
    
    Connection conn;
    Channel channel;
    Channel replyChannel;
    CachingMSeedConsumer consumer;
    String replyQueueName;
    String exchangeName = "crocusExchange";
    String queueName = "crocusRequest";
    String routingKey = "request";
    
    public static void main(String[] args) throws Exception {
        long before = System.currentTimeMillis();
        MSeedRequestClient client = new MSeedRequestClient();
        // The window runs from 20 to 10 minutes before the current clock.
        MicroSecondDate now = ClockUtil.now();
        TimeInterval tenMin = new TimeInterval(10, UnitImpl.MINUTE);
        now = now.subtract(tenMin);
        String[] stations = {"W", "X", "Y", "Z", "HODGE"};
        String[] channels = {"BHZ", "BHN", "BHE"};
        // Sends 10 × 16 × 3 = 480 requests, with station codes built from f and m, e.g. f=0, m=41
        // gives "041A" and f=9, m=56 gives "956A".
        for (int f = 0 ; f < 10;f++) {
            for (int m =41; m < 57; m++) {
                for (String c : channels) {
                    client.sendRequest(new ChannelTimeWindow("TA", ""+f+m+"A", "  ",c, now.subtract(tenMin), now));
                }
            }
        }
        // Busy-waits until the consumer has seen an end marker for every registered request.
        while(!client.consumer.inProcess.isEmpty()) {
            Thread.sleep(10);
        }
        client.close();
        long after = System.currentTimeMillis();
        // Bytes per millisecond equals kilobytes per second, taking one kilobyte as 1000 bytes.
        System.out.println(client.consumer.bytesReceived/1000+" "+(after - before)/1000+" = "+client.consumer.bytesReceived/(after - before)+" kb/s");
    }
}
