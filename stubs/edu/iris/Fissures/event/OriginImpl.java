// Stand-in written for this project from its callers: an event origin, its time, place, catalog and contributor.
package edu.iris.Fissures.event;

import edu.iris.Fissures.Location;
import edu.iris.Fissures.model.MicroSecondDate;

public class OriginImpl {

    public OriginImpl(MicroSecondDate time, Location location, String catalog, String contributor) {
        this.time = time;
        this.location = location;
        this.catalog = catalog;
        this.contributor = contributor;
    }

    public MicroSecondDate getTime() {
        return time;
    }

    public Location getLocation() {
        return location;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getContributor() {
        return contributor;
    }

    private final MicroSecondDate time;

    private final Location location;

    private final String catalog, contributor;
}
