/*
 * Serves one channel time-window request per delivery from the request queue. It parses the body
 * into a ChannelTimeWindow and extracts the matching miniSEED records through SimpleExtract. Each
 * record's bytes go, one message per record, to the requester's reply queue under the request's
 * correlation id. An empty message follows to end the sequence. The request is acknowledged only
 * after that, so an exception before the ack leaves the request unacknowledged on the channel.
 */
package edu.sc.seis.crocus.rabbitmq;

import com.netflix.astyanax.model.Column;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import edu.sc.seis.crocus.cassandra.ColumnProcessor;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.cassandra.timedData.MiniSeedTimedData;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSeedRequestWorker extends DefaultConsumer {
    
    public MSeedRequestWorker(int workerNum, Channel channel, Connection conn, SimpleExtract extractor) {
        super(channel);
        this.workerNum = workerNum;
        this.conn = conn;
        this.extractor = extractor;
    }
    
    @Override
    public void handleDelivery(String consumerTag, 
            Envelope envelope,
            AMQP.BasicProperties properties, 
            byte[] body) throws IOException {
        String routingKey = envelope.getRoutingKey();
        String contentType = properties.getContentType();
        long deliveryTag = envelope.getDeliveryTag();
        // Messages without a reply queue are rejected without requeue, so they are dropped instead
        // of redelivered.
        if (properties.getReplyTo() == null) {
            // not a request
            getChannel().basicReject(deliveryTag, false);
            return;
        }
        logger.info(workerNum+" message: "+routingKey+" "+contentType+" "+deliveryTag+" "+(body == null ? "null" : body.length));
        // A body shorter than 28 bytes throws here, before any reply or ack.
        ChannelTimeWindow ctw = new ChannelTimeWindow(body);
       System.out.println(workerNum+" Received: "+ctw);
        // Replies carry only the correlation id, which is what the client uses to group them.
        AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder()
                    .correlationId(properties.getCorrelationId())
                    .build();
        // Each request uses a fresh channel for replies and closes it at the end, also when the
        // extraction or a publish throws.
        final Channel replyChannel = conn.createChannel();
        ColumnProcessor<PrefixedDate> drProcess = new ColumnProcessor<PrefixedDate>() {          
            @Override
            public boolean process(Column<PrefixedDate> c) {
                try {
                // The empty exchange name routes straight to the queue named by replyTo.
                replyChannel.basicPublish("", properties.getReplyTo(), replyProps, c.getByteArrayValue());
                } catch(IOException e) {
                    logger.warn(workerNum+" problem writing data record bytes",e);
                    // Returning false reports the failed publish back to the extractor.
                    return false;
                }
                return true;
            }
            @Override
            public void doFirst() { }

            @Override
            public void doLast() { }
        };
        try {
            try {
                extractor.process(ctw.networkCode,
                                  ctw.stationCode,
                                  ctw.locationId,
                                  ctw.channelCode,
                                  ctw.startTime,
                                  ctw.endTime,
                                  MiniSeedTimedData.MSEED_PREFIX,
                                  drProcess);
            } catch(SeedFormatException e) {
                // A format error is only logged, so the requester still gets the end marker below
                // and sees a possibly partial result.
                logger.error(workerNum+" "+ctw.toString(), e);
            }
            // empty message marks the end of the reply sequence
            replyChannel.basicPublish("", properties.getReplyTo(), replyProps, new byte[0]);
        } finally {
            replyChannel.close();
        }
        // Acked only after the end marker is sent; if a publish throws, the exception leaves
        // before this line and the request stays unacknowledged.
        getChannel().basicAck(deliveryTag, false);
        logger.info(workerNum+" message finished: "+routingKey+" "+contentType+" "+deliveryTag+" "+(body == null ? "null" : body.length));
    }
    
    final int workerNum;
    final Connection conn;
    final SimpleExtract extractor;
    private static final Logger logger = LoggerFactory.getLogger(MSeedRequestWorker.class);
}
