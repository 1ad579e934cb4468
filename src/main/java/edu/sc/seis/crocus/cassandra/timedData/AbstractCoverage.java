/*
 * Represents a time span stored as one column. The inherited prefix and start date form the column
 * name, and the end date is the column value, written and read with Astyanax's date serializer.
 * getRange joins the two dates into one time range.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.serializers.DateSerializer;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;

import java.util.Date;

public class AbstractCoverage extends TimedData {

    public AbstractCoverage(String prefix, Date start, Date end) {
        super(prefix, start);
        endTime = end;
    }

    public AbstractCoverage(Column<PrefixedDate> col) {
        super(col);
        // Reads the column value as a date, the inverse of the DateSerializer encoding in toBytes.
        endTime = col.getDateValue();
    }

    @Override
    public byte[] toBytes() {
        return DateSerializer.get().toBytes(endTime);
    }

    public Date getEndTime() {
        return endTime;
    }

    public MicroSecondTimeRange getRange() {
        return new MicroSecondTimeRange(new MicroSecondDate(getDate()), new MicroSecondDate(getEndTime()));
    }

    Date endTime;

    public static final TimeInterval MAX_COVERAGE = new TimeInterval(1.0, UnitImpl.HOUR);
}
