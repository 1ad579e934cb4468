// Stand-in written for this project from its callers: how a remote lookup retries.
package edu.sc.seis.fissuresUtil.cache;

public interface RetryStrategy {}
