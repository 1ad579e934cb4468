/*
 * Defines the "dataextent" column family, with rows keyed by the NSLC composite and String column
 * names. put adds a row mutation to a batch the caller owns and returns that same batch for
 * chaining. The caller must execute the batch.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.AnnotatedCompositeSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

import java.util.Date;
import java.util.HashMap;

public class DataExtentCFUtil {


    public MutationBatch put(MutationBatch m, NSLC nslc, Date dataStart, Date dataEnd) {
        ColumnListMutation<String> batch = m.withRow(CF_INFO, nslc);
        if (!startDate.containsKey(nslc)) {
            
        }
        // dataStart is stored under FIRST_COL_NAME with no TTL argument.
        batch = batch.putColumn(FIRST_COL_NAME, dataStart);
        return m;
    }
    static final AnnotatedCompositeSerializer<NSLC> nsclSerializer = new AnnotatedCompositeSerializer<NSLC>(NSLC.class);

    
    public static final String DATAEXTENT_CF_NAME = "dataextent";
    static ColumnFamily<NSLC, String> CF_INFO = new ColumnFamily<NSLC, String>(DATAEXTENT_CF_NAME,
                                                                                  nsclSerializer,
                                                                                  StringSerializer.get());
    
    public static final String FIRST_COL_NAME = "f";
    
    public static final String LAST_COL_NAME = "l";

    HashMap<NSLC, Date> startDate = new HashMap<NSLC, Date>();
    
    HashMap<NSLC, Date> endDate = new HashMap<NSLC, Date>();
    
    
}
