/*
 * Holds the static definition of the "chanFirstLast" column family, whose rows are keyed by String
 * and whose column names are NSLC composites.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.AnnotatedCompositeSerializer;
import com.netflix.astyanax.serializers.StringSerializer;

public class ChannelFirstLastColumnFamilyUtil {



    static final String CHANNEL_FIRST_LAST = "chanFirstLast";

    static AnnotatedCompositeSerializer<NSLC> nsclSerializer = new AnnotatedCompositeSerializer<NSLC>(NSLC.class);

    /**
     * Row keys use StringSerializer; column names use the NSLC composite serializer above.
     */
    static ColumnFamily<String, NSLC> CF_CHANNEL_FIRST_LAST_INFO = new ColumnFamily<String, NSLC>(CHANNEL_FIRST_LAST,
                                                                                                  StringSerializer.get(),
                                                                                                  nsclSerializer
    );
}
