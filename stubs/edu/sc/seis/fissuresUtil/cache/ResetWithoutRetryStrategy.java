// Stand-in written for this project from its callers: the retry strategy CrocusController names.
package edu.sc.seis.fissuresUtil.cache;

public class ResetWithoutRetryStrategy implements RetryStrategy {}
