// Stand-in written for this project from its callers: the DHI servant over a local and a remote data center.
package edu.sc.seis.cormorant.seismogram;

import edu.sc.seis.fissuresUtil.cache.ProxySeismogramDC;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class BudLightCachingDC extends Servant {

    public BudLightCachingDC(BudLightWriter writer, CacheableDataCenter local, ProxySeismogramDC remote) {
        this.writer = writer;
        this.local = local;
        this.remote = remote;
    }

    public String[] _all_interfaces(POA poa, byte[] objectId) {
        return new String[0];
    }

    public BudLightWriter getWriter() {
        return writer;
    }

    public CacheableDataCenter getLocal() {
        return local;
    }

    public ProxySeismogramDC getRemote() {
        return remote;
    }

    private final BudLightWriter writer;

    private final CacheableDataCenter local;

    private final ProxySeismogramDC remote;
}
