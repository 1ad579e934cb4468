/*
 * Writes a list of events into the event column family as one Astyanax mutation batch. Each
 * event's name becomes the row key, and its preferred origin supplies the columns: time, latitude,
 * longitude, depth in kilometers, catalog and contributor. The column names are the string
 * constants declared below.
 */
package edu.sc.seis.crocus.cassandra.event;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.ColumnListMutation;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.MutationBatch;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import edu.iris.Fissures.IfEvent.NoPreferredOrigin;
import edu.iris.Fissures.event.OriginImpl;
import edu.iris.Fissures.model.QuantityImpl;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.fissuresUtil.cache.CacheEvent;

import java.io.IOException;
import java.util.List;

public class EventStore {
    
    public EventStore(AstyanaxContext<Keyspace> context) {
        keyspace = context.getEntity();
        this.context = context;
    }
    
    
    public void outputToCassandra(List<CacheEvent> eventList) throws IOException, ConnectionException {
        // Every event goes into this one batch, and nothing is sent until execute runs after the
        // loop.
        MutationBatch mutation = keyspace.prepareMutationBatch();
        for(CacheEvent event : eventList) {
        String rowKey = EventCFUtil.calcRowKey(event);
       OriginImpl origin;
        try {
            origin = event.getPreferred();
        } catch(NoPreferredOrigin e) {
            // An event with no preferred origin ends the call with an unchecked exception before
            // execute is reached, so no event in the list is written.
            throw new RuntimeException(e);
        }
        ColumnListMutation<String> batch = mutation.withRow(EventCFUtil.getEventColFamilyDef(), rowKey);
        batch = batch.putColumn(TIME, origin.getTime(), null);
        batch = batch.putColumn(LAT, origin.getLocation().latitude, null);
        batch = batch.putColumn(LON, origin.getLocation().longitude, null);
        // The cast assumes the depth is a QuantityImpl. The value is converted to kilometers and
        // narrowed to float, so a depth of 10000 meters is stored as 10.0.
        batch = batch.putColumn(DEPTH, (float)((QuantityImpl)origin.getLocation().depth).getValue(UnitImpl.KILOMETER), null);
        batch = batch.putColumn(CATALOG, origin.getCatalog(), null);
        batch = batch.putColumn(CONTRIBUTOR, origin.getContributor(), null);
        }
        mutation.execute();
    }
    
    public static final String TIME = "time", LAT = "latitude", LON = "longitude", DEPTH = "depthkm",
            CATALOG = "catalog", CONTRIBUTOR = "contributor";

    
    Keyspace keyspace;
    AstyanaxContext<Keyspace> context;
    
}
