/*
 * Holds the Cassandra column family definition for events, a family named "event" with string row
 * keys and string column names, and derives an event's row key from the event's name.
 */
package edu.sc.seis.crocus.cassandra.event;

import com.netflix.astyanax.model.ColumnFamily;
import com.netflix.astyanax.serializers.StringSerializer;

import edu.iris.Fissures.IfEvent.EventAccess;

public class EventCFUtil {

    public static ColumnFamily<String, String> getEventColFamilyDef() {
        return CF_EVENT_INFO;
    }

    /**
     * @return the event name, used as the row key
     */
    public static String calcRowKey(EventAccess event) {
        // Events that share a name map to the same row key.
        return event.get_attributes().name;
    }

    public static String columnFamilyName = "event";

    /**
     * Initialized after columnFamilyName, which comes earlier in the source, so the name is
     * already set when this runs.
     */
    static ColumnFamily<String, String> CF_EVENT_INFO = ColumnFamily.newColumnFamily(EventCFUtil.columnFamilyName,
                                                                                     StringSerializer.get(),
                                                                                     StringSerializer.get());
}
