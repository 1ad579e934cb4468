// Stand-in written for this project from its callers: the location code rule of StationXML channels.
package edu.sc.seis.seisFile.fdsnws.stationxml;

public class Channel {

    /** null, "--" and blanks give "", anything else is trimmed. */
    public static String fixLocCode(String loc) {
        if (loc == null || loc.trim().equals("--")) {
            return "";
        }
        return loc.trim();
    }
}
