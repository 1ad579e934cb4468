// Stand-in written for this project from its callers: the Fissures IDL network id.
package edu.iris.Fissures.IfNetwork;

import edu.iris.Fissures.Time;

public class NetworkId {

    public NetworkId(String network_code, Time begin_time) {
        this.network_code = network_code;
        this.begin_time = begin_time;
    }

    public String network_code;

    public Time begin_time;
}
