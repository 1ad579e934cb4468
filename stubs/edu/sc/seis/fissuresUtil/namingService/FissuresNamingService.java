// Stand-in written for this project from its callers: the DHI naming service, never reached here.
package edu.sc.seis.fissuresUtil.namingService;

/**
 * This stub is an empty class, unlike the real naming service client.
 */
public class FissuresNamingService {}
