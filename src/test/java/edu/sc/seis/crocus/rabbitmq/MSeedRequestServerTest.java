/*
 * Runs an MSeedRequestServer on a background thread for the whole class and drives it through
 * MSeedRequestClient, through the client's main method, and with wrong broker passwords.
 * startServer waits until the server's workers consume the request queue before any test runs, and
 * stopServer interrupts and joins the server thread. The last test calls a worker directly with a
 * recording proxy Channel instead of using the broker.
 */
package edu.sc.seis.crocus.rabbitmq;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.crocus.StartTest;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 7: the request server on mq-broker.example and MSeedRequestClient, with one server at a time. */
public class MSeedRequestServerTest {

    static Thread server;

    @BeforeClass
    public static void startServer() throws Exception {
        // play runs on its own thread so setup can continue; its exceptions are only printed, so a
        // failed start shows up only as the consumer wait below running out.
        server = new Thread(() -> {
            try {
                new MSeedRequestServer(context().getClient(), System.getProperties()).play();
            } catch(Exception e) {
                e.printStackTrace();
            }
        });
        server.setDaemon(true);
        server.start();
        MSeedRequestClient client = new MSeedRequestClient();
        // until the server's three workers consume the request queue
        for(int i = 0; i < 200 && !consuming(client.conn.createChannel(), 3); i++) {
            Thread.sleep(100);
        }
        client.close();
    }

    /** Ends the server's wait early, which closes its connection and so its workers. */
    @AfterClass
    public static void stopServer() throws Exception {
        server.interrupt();
        // join waits until play has returned.
        server.join();
    }

    static boolean consuming(Channel ch, int workers) {
        try {
            // A passive declare of a missing queue makes the broker close the channel, which is
            // why the caller opens a fresh channel on each poll.
            return ch.queueDeclarePassive("crocusRequest").getConsumerCount() >= workers;
        } catch(Exception e) {
            return false;
        }
    }

    @Test
    public void answersWithTheStoredRecordsThenAnEndMarker() throws Exception {
        Date start = at(today(), 6000);
        DataRecord[] drs = records("MQ1", start, 2);
        store(drs);
        MSeedRequestClient client = new MSeedRequestClient();
        ChannelTimeWindow stored = new ChannelTimeWindow("XX", "MQ1", "  ", "BHZ", new MicroSecondDate(start), new MicroSecondDate(at(start, 20)));
        // This window lies after the two stored records, so the server sends only an end marker
        // for it.
        ChannelTimeWindow none = new ChannelTimeWindow("XX", "MQ1", "  ", "BHZ", new MicroSecondDate(at(start, 100)), new MicroSecondDate(at(start, 200)));
        client.sendRequest(stored);
        client.sendRequest(none);
        // Waits up to 200 polls of 50 ms, about 10 s, until the client's inProcess collection is
        // empty.
        for(int i = 0; i < 200 && !client.consumer.inProcess.isEmpty(); i++) {
            Thread.sleep(50);
        }
        client.close();
        // Results are looked up by the same ChannelTimeWindow objects that were sent.
        List<DataRecord> got = client.consumer.results.get(stored);
        assertEquals(2, got.size());
        for(int i = 0; i < drs.length; i++) {
            // Each returned record must match the stored one byte for byte, in order.
            assertArrayEquals(bytes(drs[i]), bytes(got.get(i)));
        }
        assertTrue(client.consumer.results.get(none).isEmpty());
    }

    @Test
    public void clientMainGetsAnEndMarkerForEachOfItsRequests() throws Exception {
        MicroSecondDate tenMinAgo = ClockUtil.now().subtract(new TimeInterval(10, UnitImpl.MINUTE));
        store(edu.sc.seis.crocus.MSeedTestData.dataRecord("TA", "041A", "", "BHZ", tenMinAgo.subtract(new TimeInterval(5, UnitImpl.MINUTE)), 1, new int[] {1, 2, 3}));
        String out = StartTest.captureOut(() -> MSeedRequestClient.main(new String[0]));
        // split with limit -1 keeps trailing empty strings, so length minus one counts the
        // occurrences; main must get one end marker for each of its 480 requests.
        assertEquals(480, out.split("End sequence: ", -1).length - 1);
        assertTrue(out, out.trim().endsWith("kb/s"));
    }

    @Test
    public void theBrokerAccountComesFromTheSettings() throws Exception {
        // The system properties serve as defaults, so only the password differs from the working
        // settings.
        Properties wrong = new Properties(System.getProperties());
        wrong.setProperty("crocus.mq.password", "not-the-password");
        assertThrows(IOException.class, () -> new MSeedRequestServer(context().getClient(), wrong).play());
        // setProperty returns the old password, which is restored in finally so that later tests
        // can still connect.
        String password = System.setProperty("crocus.mq.password", "not-the-password");
        try {
            assertThrows(IOException.class, () -> new MSeedRequestClient());
        } finally {
            System.setProperty("crocus.mq.password", password);
        }
    }

    @Test
    public void aRequestWithoutReplyToIsRejected() throws Exception {
        List<String> calls = new ArrayList<String>();
        // The proxy records every Channel call as its method name and arguments, and returns null.
        Channel channel = (Channel)Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class[] {Channel.class}, (proxy, method, args) -> {
            calls.add(method.getName() + Arrays.toString(args));
            return null;
        });
        byte[] body = new ChannelTimeWindow("XX", "MQ1", "", "BHZ", new MicroSecondDate(0L), new MicroSecondDate(1L)).toBytes();
        new MSeedRequestWorker(0, channel, null, null).handleDelivery("tag", new Envelope(7, false, "crocusExchange", "request"), new AMQP.BasicProperties(), body);
        // The only call allowed is a reject of delivery tag 7 with requeue set to false.
        assertEquals(Arrays.asList("basicReject[7, false]"), calls);
    }

    static byte[] bytes(DataRecord dr) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dr.write(new DataOutputStream(out));
        return out.toByteArray();
    }
}
