/*
 * Builds the per-channel, per-UTC-day row keys used by the column families. A key comes from
 * explicit codes and a day, from a record's start time, or from walking a time span one UTC
 * midnight at a time. dayStart truncates an instant to midnight in a GMT calendar, and forDay
 * reads the year and day of year from that calendar, so the two are used together to land on a
 * key. Equality and hashing go through the dotted string form, which lets keys serve in hash maps.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.annotations.Component;

import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.mseed.DataRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Row key of one channel on one UTC day. Codes are trimmed, so a blank location is "", and the day is kept
 * as yearDay = year * 1000 + day of year.
 */
public class NSLCDay {

    public NSLCDay() {}

    public NSLCDay(String net, String sta, String loc, String chan, int year, int dayOfYear) {
        network = net.trim();
        station = sta.trim();
        locid = loc.trim();
        channel = chan.trim();
        // Example: year 2013, day 45 gives 2013045. Because the day of year never exceeds 366, the
        // keys of one channel sort by date.
        yearDay = year * 1000 + dayOfYear;
    }

    /** The key of the day the record starts in. */
    public NSLCDay(DataRecord dr) {
        this(dr.getHeader().getNetworkCode(),
             dr.getHeader().getStationIdentifier(),
             dr.getHeader().getLocationIdentifier(),
             dr.getHeader().getChannelIdentifier(),
             dr.getHeader().getStartBtime().year,
             dr.getHeader().getStartBtime().jday);
    }

    public NSLC getNSLC() {
        return new NSLC(network, station, locid, channel);
    }

    public int getYearDay() {
        return yearDay;
    }

    /**
     * The day keys from the day of begin to the day of end, in order.
     */
    public static List<NSLCDay> calcRowKeys(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end) {
        List<NSLCDay> out = new ArrayList<NSLCDay>();
        Calendar cal = dayStart(begin);
        // The end is inclusive, so an end exactly at a midnight adds that day's key too. The list
        // is empty only when end lies before the midnight that starts begin's day.
        while(!cal.getTime().after(end)) {
            out.add(forDay(net, sta, loc, chan, cal));
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    /**
     * Splits range at each UTC midnight, giving each day key its own piece.
     */
    public static HashMap<NSLCDay, MicroSecondTimeRange> splitOverKeys(ChannelId chan, MicroSecondTimeRange range) {
        HashMap<NSLCDay, MicroSecondTimeRange> out = new HashMap<NSLCDay, MicroSecondTimeRange>();
        MicroSecondDate pieceBegin = range.getBeginTime();
        // An empty or reversed range gives an empty map. Example: 23:00 on day 10 to 01:00 on day
        // 11 gives 23:00 to midnight under day 10, and midnight to 01:00 under day 11.
        while(pieceBegin.before(range.getEndTime())) {
            Calendar cal = dayStart(pieceBegin);
            NSLCDay key = forDay(chan.network_id.network_code, chan.station_code, chan.site_code, chan.channel_code, cal);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            MicroSecondDate nextDay = new MicroSecondDate(cal.getTime());
            // The last piece stops at the range end rather than at the next midnight; each piece
            // ends where the next begins.
            out.put(key, new MicroSecondTimeRange(pieceBegin, nextDay.before(range.getEndTime()) ? nextDay : range.getEndTime()));
            pieceBegin = nextDay;
        }
        return out;
    }

    static Calendar dayStart(Date d) {
        // Truncation happens in GMT, so keys follow UTC days whatever the JVM's default zone is.
        Calendar cal = Calendar.getInstance(MSeedColumnFamilyUtil.GMT_TIMEZONE);
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    static NSLCDay forDay(String net, String sta, String loc, String chan, Calendar cal) {
        return new NSLCDay(net, sta, loc, chan, cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NSLCDay && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return getNSLC() + "." + yearDay;
    }

    @Component(ordinal = 0)
    String network = "";

    @Component(ordinal = 1)
    String station = "";

    @Component(ordinal = 2)
    String locid = "";

    @Component(ordinal = 3)
    String channel = "";

    @Component(ordinal = 4)
    int yearDay;
}
