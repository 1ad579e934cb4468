/*
 * Receives miniSEED replies on the client's reply queue and groups them by correlation id.
 * newRequest registers the time window and an empty record list before the request is published.
 * Each non-empty delivery is parsed into a DataRecord and added to that id's list. An empty body
 * ends the sequence: the list moves into results under its ChannelTimeWindow, and the client is
 * notified.
 */
package edu.sc.seis.crocus.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CachingMSeedConsumer extends DefaultConsumer {
    
    public CachingMSeedConsumer(Channel ch, MSeedRequestClient client) {
        super(ch);
        this.client = client;
    }
    
    @Override
    public void handleDelivery(String consumerTag,
            Envelope envelope, 
            AMQP.BasicProperties properties, 
            byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            // store results
            results.put(inProcess.remove(properties.getCorrelationId()), resultCache.remove(properties.getCorrelationId()));
            client.finished(this, properties.getCorrelationId());
        } else {
            List<DataRecord> cacheList = resultCache.get(properties.getCorrelationId());
            // Creates the list lazily, for replies whose id was never registered through
            // newRequest.
            if (cacheList == null) {
                cacheList = new ArrayList<DataRecord>();
                resultCache.put(properties.getCorrelationId(), cacheList);
            }
            try {
            DataRecord dr = (DataRecord) DataRecord.read(body);
            cacheList.add(dr);
            // Counts only bodies that parsed as a DataRecord; bodies that fail to parse are
            // dropped.
            bytesReceived+=body.length;
            } catch(SeedFormatException e) {
                e.printStackTrace();
            }
        }
     }
    
    public void newRequest(String corrId, ChannelTimeWindow ctw) {
        inProcess.put(corrId, ctw);
        this.resultCache.put(corrId, new ArrayList<DataRecord>());
    }
    
    MSeedRequestClient client;
    
    HashMap<String, ChannelTimeWindow> inProcess = new HashMap<String, ChannelTimeWindow>();
    
    HashMap<String, List<DataRecord>> resultCache = new HashMap<String, List<DataRecord>>();
    
    /**
     * ChannelTimeWindow does not override equals or hashCode, so lookups here need the same
     * instance that was passed to newRequest.
     */
    HashMap<ChannelTimeWindow, List<DataRecord>> results = new HashMap<ChannelTimeWindow, List<DataRecord>>();
    
    int bytesReceived = 0;
}
