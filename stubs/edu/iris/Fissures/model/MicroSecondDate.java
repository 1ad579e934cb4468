// Stand-in written for this project from its callers: a Date that also keeps the 0-999 microseconds beyond its millis.
package edu.iris.Fissures.model;

import edu.iris.Fissures.Time;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

public class MicroSecondDate extends Date {

    public MicroSecondDate(Date d) {
        super(d.getTime());
        if(d instanceof MicroSecondDate) {
            micros = ((MicroSecondDate)d).micros;
        }
    }

    /** @param microseconds since the epoch */
    public MicroSecondDate(long microseconds) {
        super(Math.floorDiv(microseconds, 1000));
        micros = Math.floorMod(microseconds, 1000);
    }

    public MicroSecondDate(Time t) {
        this(t.date_time);
    }

    /** @param iso yyyy-MM-ddTHH:mm:ss, optionally with a fraction of up to 6 digits and a Z, in UTC */
    public MicroSecondDate(String iso) {
        this(toMicros(iso));
    }

    private static long toMicros(String iso) {
        if(iso.endsWith("Z")) {
            iso = iso.substring(0, iso.length() - 1);
        }
        Instant i = LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC);
        return i.getEpochSecond() * 1000000 + i.getNano() / 1000;
    }

    public long getMicroSeconds() {
        return micros;
    }

    public long getMicroSecondTime() {
        return getTime() * 1000 + micros;
    }

    public MicroSecondDate add(TimeInterval interval) {
        return new MicroSecondDate(getMicroSecondTime() + Math.round(interval.getValue(UnitImpl.MICROSECOND)));
    }

    public MicroSecondDate subtract(TimeInterval interval) {
        return new MicroSecondDate(getMicroSecondTime() - Math.round(interval.getValue(UnitImpl.MICROSECOND)));
    }

    /** @return this minus other, negative when other is later */
    public TimeInterval subtract(MicroSecondDate other) {
        return new TimeInterval(getMicroSecondTime() - other.getMicroSecondTime(), UnitImpl.MICROSECOND);
    }

    public Time getFissuresTime() {
        return new Time(toString(), 0);
    }

    public boolean equals(Object o) {
        return o instanceof MicroSecondDate ? getMicroSecondTime() == ((MicroSecondDate)o).getMicroSecondTime()
                : super.equals(o);
    }

    /** @return yyyy-MM-ddTHH:mm:ss.ffffffZ in UTC */
    public String toString() {
        long t = getMicroSecondTime();
        LocalDateTime ldt = LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1000000), 0, ZoneOffset.UTC);
        return String.format("%tFT%<tT.%06dZ", ldt, Math.floorMod(t, 1000000));
    }

    private long micros;
}
