/*
 * Writes events through EventStore and reads their rows back by event name. The first test checks
 * each stored origin field. The second checks that an event without an origin makes the whole list
 * fail before the valid event's row is written.
 */
package edu.sc.seis.crocus.cassandra.event;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.astyanax.model.ColumnList;

import edu.iris.Fissures.IfEvent.EventAttr;
import edu.iris.Fissures.Location;
import edu.iris.Fissures.event.OriginImpl;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.QuantityImpl;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.fissuresUtil.cache.CacheEvent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class EventStoreTest {

    @Test
    public void writesOneRowPerEvent() throws Exception {
        // The fixed time is compared exactly after being read back as a date column.
        MicroSecondDate time = new MicroSecondDate("2026-01-02T03:04:05.678");
        // The depth is given as 12000 m and is expected back as 12, so the depth is stored in
        // kilometres.
        OriginImpl origin = new OriginImpl(time, new Location(34.5f, -80.25f, new QuantityImpl(12000, UnitImpl.METER)), "PDE", "NEIC");
        new EventStore(context()).outputToCassandra(Collections.singletonList(new CacheEvent(new EventAttr("evtest1"), origin)));
        ColumnList<String> row = context().getClient().prepareQuery(EventCFUtil.getEventColFamilyDef()).getKey("evtest1").execute().getResult();
        assertEquals(time, row.getDateValue(EventStore.TIME, null));
        // A delta of 0 needs an exact match. 34.5 and -80.25 are exactly representable as floats,
        // so they can match exactly.
        assertEquals(34.5f, row.getColumnByName(EventStore.LAT).getFloatValue(), 0);
        assertEquals(-80.25f, row.getColumnByName(EventStore.LON).getFloatValue(), 0);
        assertEquals(12f, row.getColumnByName(EventStore.DEPTH).getFloatValue(), 0);
        assertEquals("PDE", row.getStringValue(EventStore.CATALOG, null));
        assertEquals("NEIC", row.getStringValue(EventStore.CONTRIBUTOR, null));
    }

    @Test
    public void anEventWithoutPreferredOriginWritesNothingOfTheList() throws Exception {
        // The first event is valid and the second has a null origin. After the RuntimeException,
        // the valid event's row has to be empty.
        OriginImpl origin = new OriginImpl(new MicroSecondDate("2026-01-02T00:00:00"), new Location(0, 0, new QuantityImpl(1, UnitImpl.KILOMETER)), "PDE", "NEIC");
        try {
            new EventStore(context()).outputToCassandra(Arrays.asList(new CacheEvent(new EventAttr("evtest2"), origin), new CacheEvent(new EventAttr("evtest3"), null)));
            fail();
        } catch(RuntimeException e) {
            assertTrue(context().getClient().prepareQuery(EventCFUtil.getEventColFamilyDef()).getKey("evtest2").execute().getResult().isEmpty());
        }
    }
}
