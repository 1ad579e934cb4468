// Stand-in written for this project from its callers: makes the remote data center proxy (no lookup is done).
package edu.sc.seis.fissuresUtil.cache;

import edu.sc.seis.fissuresUtil.namingService.FissuresNamingService;

public class BulletproofVestFactory {

    /** @param ns may be null, nothing is looked up */
    public static ProxySeismogramDC vestSeismogramDC(String dns, String name, FissuresNamingService ns,
                                                     RetryStrategy strategy) {
        return new ProxySeismogramDC(dns, name);
    }
}
