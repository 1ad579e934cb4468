// Stand-in written for this project from its callers: byte helpers and splitting records into contiguous runs.
package edu.sc.seis.seisFile.mseed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utility {

    /** The eight bytes as a long, big-endian unless swapBytes. */
    public static long bytesToLong(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8,
                                   boolean swapBytes) {
        return ByteBuffer.wrap(new byte[] {b1, b2, b3, b4, b5, b6, b7, b8})
                .order(swapBytes ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getLong();
    }

    /** in copied to length len, filled with padByte or truncated. */
    public static byte[] pad(byte[] in, int len, byte padByte) {
        byte[] out = Arrays.copyOf(in, len);
        if (in.length < len) {
            Arrays.fill(out, in.length, len, padByte);
        }
        return out;
    }

    /**
     * Splits the records, in the given order, into runs where each record starts at its predecessor's
     * predicted next start, within half a sample period.
     */
    public static List<List<DataRecord>> breakContiguous(List<DataRecord> records) {
        List<List<DataRecord>> out = new ArrayList<List<DataRecord>>();
        List<DataRecord> run = null;
        DataHeader prev = null;
        for (DataRecord dr : records) {
            DataHeader h = dr.getHeader();
            if (prev == null || Math.abs(h.getStartBtime().tenthMillis()
                    - prev.getPredictedNextStartBtime().tenthMillis()) > 5000 / prev.getSampleRate()) {
                run = new ArrayList<DataRecord>();
                out.add(run);
            }
            run.add(dr);
            prev = h;
        }
        return out;
    }
}
