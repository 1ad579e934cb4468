// Stand-in written for this project from its callers: the local data center that the caching servant asks first.
package edu.sc.seis.cormorant.seismogram;

import edu.iris.Fissures.FissuresException;
import edu.iris.Fissures.IfSeismogramDC.DataCenterCallBack;
import edu.iris.Fissures.IfSeismogramDC.LocalSeismogram;
import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.Time;
import edu.iris.Fissures.seismogramDC.LocalSeismogramImpl;

import java.util.List;

/**
 * Declares list-based lookups of available, known-missing and retrieved data, beside array-based
 * request, retrieve, queue, status and cancel calls.
 */
public interface CacheableDataCenter {

    List<RequestFilter> availableData(List<RequestFilter> request);

    List<RequestFilter> knownUnavailableData(List<RequestFilter> rfList);

    List<LocalSeismogramImpl> retrieveData(List<RequestFilter> rfList) throws FissuresException;

    String request_seismograms(RequestFilter[] a_filterseq, DataCenterCallBack a_client, boolean long_lived,
                               Time expiration_time) throws FissuresException;

    LocalSeismogram[] retrieve_seismograms(RequestFilter[] request) throws FissuresException;

    String queue_seismograms(RequestFilter[] a_filterseq) throws FissuresException;

    LocalSeismogram[] retrieve_queue(String a_request) throws FissuresException;

    void cancel_request(String a_request) throws FissuresException;

    String request_status(String a_request) throws FissuresException;
}
