package edu.sc.seis.crocus.plottable;

import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.AnnotatedCompositeSerializer;
import com.netflix.astyanax.serializers.LongSerializer;

import edu.sc.seis.crocus.cassandra.NSLCDay;

/**
 * The onesecminmax column family: one row per channel-day, one column per epoch second, the value
 * the minimum and maximum sample of that second.
 */
public class OneSecMinMaxCF {

    public static ColumnFamily<NSLCDay, Long> getColFamilyDef() {
        return CF_DEF;
    }

    public static final String CF_NAME = "onesecminmax";

    /**
     * LongSerializer sorts columns numerically by second. The row key matches the mseed family's,
     * one row per channel-day.
     */
    static final ColumnFamily<NSLCDay, Long> CF_DEF = new ColumnFamily<NSLCDay, Long>(CF_NAME,
            new AnnotatedCompositeSerializer<NSLCDay>(NSLCDay.class),
            LongSerializer.get());
}
