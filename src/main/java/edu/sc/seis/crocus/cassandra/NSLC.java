package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.annotations.Component;

/**
 * Network, station, location and channel codes of one channel, stored as an annotated composite so it can
 * serve as a row key or a column name. An empty code is not written back into its field when read, hence
 * the "" defaults.
 */
public class NSLC implements Comparable<NSLC> {

    public NSLC() {}

    public NSLC(String network, String station, String locid, String channel) {
        this.network = network;
        this.station = station;
        this.locid = locid;
        this.channel = channel;
    }

    public String getNetwork() {
        return network;
    }

    public String getStation() {
        return station;
    }

    public String getLocid() {
        return locid;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Orders by network, station, location, then channel, the same order as the component
     * ordinals. A null code from the four-argument constructor makes this throw.
     */
    @Override
    public int compareTo(NSLC o) {
        int out = network.compareTo(o.network);
        if(out == 0) {
            out = station.compareTo(o.station);
        }
        if(out == 0) {
            out = locid.compareTo(o.locid);
        }
        if(out == 0) {
            out = channel.compareTo(o.channel);
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        // Agrees with compareTo.
        return o instanceof NSLC && compareTo((NSLC)o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal codes give the same dotted string, so equal objects hash alike.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return network + "." + station + "." + locid + "." + channel;
    }

    /**
     * The ordinal is the position in the stored composite. Renumbering changes the order in which
     * stored keys sort.
     */
    @Component(ordinal = 0)
    String network = "";

    @Component(ordinal = 1)
    String station = "";

    @Component(ordinal = 2)
    String locid = "";

    @Component(ordinal = 3)
    String channel = "";
}
