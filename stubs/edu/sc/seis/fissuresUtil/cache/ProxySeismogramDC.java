// Stand-in written for this project from its callers: the remote data center of the DHI host, only its name.
package edu.sc.seis.fissuresUtil.cache;

public class ProxySeismogramDC {

    public ProxySeismogramDC(String dns, String name) {
        this.dns = dns;
        this.name = name;
    }

    public final String dns, name;
}
