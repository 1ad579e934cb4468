/*
 * Standalone check of Date-named columns in Cassandra through Astyanax. It connects to a local
 * node and writes four columns, named by successive millisecond timestamps, into one row. It then
 * reads back the range from the second column to the fourth with automatic paging, deletes the row
 * and shuts the context down. A failure in the write, read or delete is printed, and the run goes
 * on to the next step.
 */
package edu.sc.seis.crocus;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.NodeDiscoveryType;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.CountingConnectionPoolMonitor;
import com.netflix.astyanax.impl.AstyanaxConfigurationImpl;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.query.RowQuery;
import com.netflix.astyanax.serializers.DateSerializer;
import com.netflix.astyanax.serializers.StringSerializer;
import com.netflix.astyanax.thrift.ThriftFamilyFactory;
import com.netflix.astyanax.util.RangeBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Start {

    public static void main(String[] args) throws InterruptedException {

        
        // These are the column family name and the row key; rows are keyed by String and columns
        // are named by Date.
        String KEY = "mseed";
        String JSC_ROW = "CO.JSC.00.HHZ";
        // The pool allows one connection to the single listed seed, with node discovery off.
        AstyanaxContext<Keyspace> context = new AstyanaxContext.Builder()
        .forCluster("ClusterName")
        .forKeyspace("budlight")
        .withAstyanaxConfiguration(new AstyanaxConfigurationImpl()
        .setDiscoveryType(NodeDiscoveryType.NONE))
        .withConnectionPoolConfiguration(new ConnectionPoolConfigurationImpl("MyConnectionPool")
        .setPort(9160)
        .setMaxConnsPerHost(1)
        .setSeeds("127.0.0.1:9160"))
        .withConnectionPoolMonitor(new CountingConnectionPoolMonitor())
        .buildKeyspace(ThriftFamilyFactory.getInstance());

        // Starts the connection pool; the keyspace is taken from the context only after this call.
        context.start();
        
        
        Keyspace keyspace = context.getEntity();
        
        ColumnFamily<String, Date> CF_MSEED_INFO =
                new ColumnFamily<String, Date>(
                        KEY,              // Column Family Name
                        StringSerializer.get(),   // Key Serializer
                        DateSerializer.get());   // Column Serializer
        
        // Every column stores the same two-byte value, and the read loop prints only its first
        // byte, 1.
        byte[] testData = new byte[] {1,2};
        
        // Each one-millisecond sleep makes the next Date differ from the one before, so the four
        // column names are distinct. Equal names would overwrite each other in the same row.
        Date start = new Date();
        Date d1 = start;
        Thread.sleep(1);
        Date d2 = new Date();
        Thread.sleep(1);
        Date d3 = new Date();
        Thread.sleep(1);
        Date d4 = new Date();
        
        // A null TTL writes the columns without expiry.
        MutationBatch m = keyspace.prepareMutationBatch();
        m.withRow(CF_MSEED_INFO, JSC_ROW)
        .putColumn(d1, testData, null)
        .putColumn(d2, testData, null)
        .putColumn(d3, testData, null)
        .putColumn(d4, testData, null);
        
        
        
        // end is taken after the batch is built but before it executes, so the printed window does
        // not cover the write itself.
        Date end = new Date();
        
        // A failed write is reported; the read below then shows only what the row already held.
        try {
            m.execute();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SSS");
        
        System.out.println("Start: " + sdf.format(start) + "  End: " + sdf.format(end));
        System.out.println("cols: " + sdf.format(d1) + " " + sdf.format(d2) + " " + sdf.format(d3) + " " + sdf.format(d4) + " ");
        
        try {
            // Paginate
            RowQuery<String, Date> query = keyspace
            .prepareQuery(CF_MSEED_INFO)
            .getKey(JSC_ROW)
            .withColumnRange(new RangeBuilder().setStart(d2).setEnd(d4).setLimit(100).build())
            .autoPaginate(true);

            
            ColumnList<Date> columns;
            // The loop stops at the first empty page, which comes after the last page that had
            // columns.
            while (!(columns = query.execute().getResult()).isEmpty()) {
                if (columns == null) System.out.println("Columns is null");
                for (Column<Date> c : columns) {
                    System.out.println("out: " + sdf.format(c.getName()) + "  " + c.getByteArrayValue()[0]);
                }
            }
            
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
        
        // The batch is reused to delete the whole test row, which removes the columns written
        // above.
        m.withRow(CF_MSEED_INFO, JSC_ROW).delete();
        try {
            m.execute();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
        // Closes the connection pool. This line runs even after failures, because each step above
        // catches its own ConnectionException.
        context.shutdown();
    }
}
