package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.annotations.Component;

import java.util.Date;

/**
 * Column name of the mseed column family: a prefix telling the kind of value, then its start time, so the
 * columns of one kind sort by time.
 */
public class PrefixedDate {

    public PrefixedDate() {}

    public PrefixedDate(String prefix, Date startTime) {
        this.prefix = prefix;
        this.startTime = startTime;
    }

    public String getPrefix() {
        return prefix;
    }

    public Date getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        // The start time is printed as epoch milliseconds. A null startTime makes this throw.
        return prefix + " " + startTime.getTime();
    }

    /**
     * The prefix comes first, so a range query can fix the prefix and bound the start time.
     */
    @Component(ordinal = 0)
    String prefix;

    @Component(ordinal = 1)
    Date startTime;
}
