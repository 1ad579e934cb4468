/*
 * Base for values stored in time-keyed columns. A short prefix names the kind of value, and
 * together with a start date it forms the PrefixedDate column name. Each subclass supplies the
 * column value through toBytes and rebuilds itself from a column.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.CrocusException;
import edu.sc.seis.crocus.cassandra.PrefixedDate;

import java.io.IOException;
import java.util.Date;

public abstract class TimedData {

    public TimedData(String prefix, Date date) {
        this.prefix = prefix;
        this.date = date;
    }
    
    public TimedData(Column<PrefixedDate> col) {
        // Reads the prefix and start time back out of the column name, the inverse of
        // getPrefixedDate.
        this(col.getName().getPrefix(), col.getName().getStartTime());
    }
    
    public abstract byte[] toBytes() throws CrocusException, IOException;
    
    public Date getDate() {
        return date;
    }
    
    public String getPrefix() {
        return prefix;
    }
    
    public PrefixedDate getPrefixedDate() {
        return new PrefixedDate(getPrefix(), getDate());
    }
    
    String prefix;
    Date date;
}
