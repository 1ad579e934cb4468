// Stand-in written for this project from its callers: a miniSEED BTIME, UTC to a tenth of a millisecond.
package edu.sc.seis.seisFile.mseed;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Btime {

    public int year, jday, hour, min, sec, tenthMilli;

    public Btime(Date date) {
        this(date.getTime() * 10);
    }

    /** From tenths of a millisecond since the epoch. */
    Btime(long tenthMillis) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(Math.floorDiv(tenthMillis, 10));
        year = cal.get(Calendar.YEAR);
        jday = cal.get(Calendar.DAY_OF_YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        tenthMilli = cal.get(Calendar.MILLISECOND) * 10 + Math.floorMod(tenthMillis, 10);
    }

    Btime(int year, int jday, int hour, int min, int sec, int tenthMilli) {
        this.year = year;
        this.jday = jday;
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.tenthMilli = tenthMilli;
    }

    public Calendar convertToCalendar() {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, jday);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, tenthMilli / 10);
        return cal;
    }

    /** Tenths of a millisecond since the epoch. */
    long tenthMillis() {
        return convertToCalendar().getTimeInMillis() * 10 + tenthMilli % 10;
    }

    public String toString() {
        return String.format("%04d,%03d,%02d:%02d:%02d.%04d", year, jday, hour, min, sec, tenthMilli);
    }
}
