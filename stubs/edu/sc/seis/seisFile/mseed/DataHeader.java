// Stand-in written for this project from its callers: the 48-byte fixed header of a miniSEED 2 record.
package edu.sc.seis.seisFile.mseed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class DataHeader {

    /** Parses the big-endian fixed header at the start of b. */
    DataHeader(byte[] b) throws SeedFormatException {
        for (int i = 0; i < 6; i++) {
            if (b[i] < '0' || b[i] > '9') {
                throw new SeedFormatException("sequence number is not digits: " + ascii(b, 0, 6));
            }
        }
        if ("DRQM".indexOf(b[6]) < 0) {
            throw new SeedFormatException("bad quality indicator '" + (char) b[6] + "'");
        }
        ByteBuffer bb = ByteBuffer.wrap(b);
        station = ascii(b, 8, 5);
        location = ascii(b, 13, 2);
        channel = ascii(b, 15, 3);
        network = ascii(b, 18, 2);
        start = new Btime(bb.getShort(20) & 0xffff, bb.getShort(22) & 0xffff, b[24] & 0xff, b[25] & 0xff,
                          b[26] & 0xff, bb.getShort(28) & 0xffff);
        numSamples = bb.getShort(30) & 0xffff;
        int factor = bb.getShort(32);
        int mult = bb.getShort(34);
        if (factor == 0 || mult == 0) {
            sampleRate = 0;
        } else if (factor > 0) {
            sampleRate = mult > 0 ? (float) factor * mult : (float) factor / -mult;
        } else {
            sampleRate = mult > 0 ? (float) mult / -factor : 1f / ((float) factor * mult);
        }
        dataOffset = bb.getShort(44) & 0xffff;
        firstBlockette = bb.getShort(46) & 0xffff;
    }

    private static String ascii(byte[] b, int offset, int len) {
        return new String(b, offset, len, StandardCharsets.US_ASCII);
    }

    public String getNetworkCode() {
        return network;
    }

    public String getStationIdentifier() {
        return station;
    }

    public String getLocationIdentifier() {
        return location;
    }

    public String getChannelIdentifier() {
        return channel;
    }

    public Btime getStartBtime() {
        return start;
    }

    /** Start plus numSamples sample periods. */
    public Btime getPredictedNextStartBtime() {
        return new Btime(start.tenthMillis() + (sampleRate == 0 ? 0 : Math.round(numSamples * 10000.0 / sampleRate)));
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public int getNumSamples() {
        return numSamples;
    }

    public String toString() {
        return network.trim() + "." + station.trim() + "." + location.trim() + "." + channel.trim() + " " + start
                + " " + sampleRate + " sps " + numSamples + " samples";
    }

    private String network, station, location, channel;

    private Btime start;

    private int numSamples;

    private float sampleRate;

    int dataOffset, firstBlockette;
}
