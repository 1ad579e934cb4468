// Stand-in written for this project from its callers: the Fissures IDL location of an origin.
package edu.iris.Fissures;

public class Location {

    public Location(float latitude, float longitude, Quantity depth) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.depth = depth;
    }

    public float latitude;

    public float longitude;

    public Quantity depth;
}
