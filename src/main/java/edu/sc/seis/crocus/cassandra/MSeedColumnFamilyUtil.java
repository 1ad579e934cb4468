/*
 * Holds the one shared definition of the mseed column family. Row keys are NSLCDay composites and
 * column names are PrefixedDate composites, both serialized from their @Component ordinals. The
 * column-name serializer is package-visible so that queries can build prefix and time ranges with
 * it.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.AnnotatedCompositeSerializer;

import java.util.TimeZone;

/**
 * The mseed column family: one row per channel and day, columns named by prefix and start time.
 */
public class MSeedColumnFamilyUtil {

    public static ColumnFamily<NSLCDay, PrefixedDate> getMSeedColFamilyDef() {
        return CF_MSEED;
    }

    /**
     * GMT calendars built with this zone turn instants into UTC day boundaries and day numbers for
     * row keys.
     */
    public static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

    public static final String MSEED_CF_NAME = "mseed";

    static final AnnotatedCompositeSerializer<PrefixedDate> prefixedDateSerializer = new AnnotatedCompositeSerializer<PrefixedDate>(PrefixedDate.class);

    static final ColumnFamily<NSLCDay, PrefixedDate> CF_MSEED = new ColumnFamily<NSLCDay, PrefixedDate>(MSEED_CF_NAME,
                                                                                                      new AnnotatedCompositeSerializer<NSLCDay>(NSLCDay.class),
                                                                                                      prefixedDateSerializer);
}
