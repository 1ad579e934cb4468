// Stand-in written for this project from its callers: the Fissures IDL time, an ISO string in UTC.
package edu.iris.Fissures;

public class Time {

    public Time(String date_time, int leap_seconds_version) {
        this.date_time = date_time;
        this.leap_seconds_version = leap_seconds_version;
    }

    public String date_time;

    public int leap_seconds_version;
}
