/*
 * Marks a time span known to have no data, stored under the "no" prefix; knownUnavailableData in
 * CrocusDataCenter reads these ranges.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.cassandra.PrefixedDate;

import java.util.Date;

public class NoCoverage extends AbstractCoverage {

    public NoCoverage(Date start, Date end) {
        super(NO_COVERAGE_PREFIX, start, end);
    }

    public NoCoverage(Column<PrefixedDate> col) {
        super(col);
    }

    public static final String NO_COVERAGE_PREFIX = "no";
}
