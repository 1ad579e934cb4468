// Stand-in written for this project from its callers: the Fissures IDL callback of queued requests.
package edu.iris.Fissures.IfSeismogramDC;

public interface DataCenterCallBack {}
