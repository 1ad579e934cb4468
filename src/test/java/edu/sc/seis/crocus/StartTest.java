/*
 * Runs Start.main with stdout captured, counts the printed column lines, and then queries the
 * "mseed" column family directly to check that the row Start.main wrote is gone. captureOut is a
 * shared helper that AdminTest also uses to read what Admin.main prints.
 */
package edu.sc.seis.crocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.DateSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import edu.sc.seis.crocus.cassandra.SimpleExtract;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

public class StartTest {

    @Test
    public void writesReadsBackARangeAndDeletesTheRow() throws Exception {
        String out = captureOut(() -> Start.main(new String[0]));
        // d2 to d4 hold three of the four columns, each value starting with 1
        assertEquals(3, out.split("out: .* 1\n", -1).length - 1);
        Properties props = new Properties();
        props.setProperty("crocus.keyspace", "budlight");
        ColumnFamily<String, Date> cf = new ColumnFamily<String, Date>("mseed", StringSerializer.get(), DateSerializer.get());
        // An empty result for the row key shows that the row was deleted.
        assertTrue(SimpleExtract.configureContext(props).getClient().prepareQuery(cf).getKey("CO.JSC.00.HHZ").execute().getResult().isEmpty());
    }

    /**
     * Unlike Runnable, this interface lets a lambda throw checked exceptions, such as those from
     * main methods.
     */
    public interface Main {
        void run() throws Exception;
    }

    /** What main prints on System.out. */
    public static String captureOut(Main main) throws Exception {
        // System.out is swapped for an autoflushing buffer and restored in finally even when main
        // throws, so later output goes to the real stream. toString decodes the buffer with the
        // platform default charset.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }
}
