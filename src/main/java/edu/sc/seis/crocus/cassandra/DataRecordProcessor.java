/*
 * Callback over miniSEED DataRecords, with hooks before the first and after the last.
 */
package edu.sc.seis.crocus.cassandra;

import edu.sc.seis.seisFile.mseed.DataRecord;

public interface DataRecordProcessor {
    
    public void doFirst();
    
    public boolean process(DataRecord dr);
    
    public void doLast();
}
