/*
 * Marks a time span that has data, stored under the "co" prefix; availableData in CrocusDataCenter
 * reads these ranges.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.cassandra.PrefixedDate;

import java.util.Date;

public class Coverage extends AbstractCoverage {

    public Coverage(Date start, Date end) {
        super(COVERAGE_PREFIX, start, end);
    }

    public Coverage(Column<PrefixedDate> col) {
        super(col);
    }

    public static final String COVERAGE_PREFIX = "co";
}
