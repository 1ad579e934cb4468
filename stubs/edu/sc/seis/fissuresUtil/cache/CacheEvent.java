// Stand-in written for this project from its callers: an event held in memory, its attributes and preferred origin.
package edu.sc.seis.fissuresUtil.cache;

import edu.iris.Fissures.IfEvent.EventAccess;
import edu.iris.Fissures.IfEvent.EventAttr;
import edu.iris.Fissures.IfEvent.NoPreferredOrigin;
import edu.iris.Fissures.event.OriginImpl;

public class CacheEvent implements EventAccess {

    /** @param preferred may be null when the event has no preferred origin */
    public CacheEvent(EventAttr attr, OriginImpl preferred) {
        this.attr = attr;
        this.preferred = preferred;
    }

    public EventAttr get_attributes() {
        return attr;
    }

    public OriginImpl getPreferred() throws NoPreferredOrigin {
        if(preferred == null) {
            throw new NoPreferredOrigin();
        }
        return preferred;
    }

    private final EventAttr attr;

    private final OriginImpl preferred;
}
