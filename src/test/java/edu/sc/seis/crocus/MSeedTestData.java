package edu.sc.seis.crocus;

import java.nio.ByteBuffer;
import java.util.Date;

import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.Utility;

/** Builds miniSEED test records: 512 bytes, big-endian, blockette 1000, int32 samples (at most 112). */
public class MSeedTestData {

    /**
     * At most 112 samples fit, as (512 - 64) / 4 = 112; a rate below 1 is written as minus its
     * period, e.g. 0.01 sps gives -100.
     */
    public static byte[] record(String net, String sta, String loc, String chan, Date start, float sps,
                                int[] samples) {
        ByteBuffer b = ByteBuffer.allocate(512);
        // Sequence number, quality and a reserved byte take 8 bytes; the codes are padded with
        // spaces to widths 5, 2, 3 and 2.
        b.put("000001D ".getBytes()).put(code(sta, 5)).put(code(loc, 2)).put(code(chan, 3)).put(code(net, 2));
        Btime t = new Btime(start);
        b.putShort((short) t.year).putShort((short) t.jday).put((byte) t.hour).put((byte) t.min)
                .put((byte) t.sec).put((byte) 0).putShort((short) t.tenthMilli);
        b.putShort((short) samples.length);
        // rate factor and multiplier: sps itself, or minus the period for rates below 1
        b.putShort((short) (sps >= 1 ? Math.round(sps) : -Math.round(1 / sps))).putShort((short) 1);
        // flags, one blockette, no time correction, data at 64, blockette at 48
        b.put(new byte[3]).put((byte) 1).putInt(0).putShort((short) 64).putShort((short) 48);
        // blockette 1000: int32, big-endian, 2^9 bytes
        b.putShort((short) 1000).putShort((short) 0).put((byte) 3).put((byte) 1).put((byte) 9).put((byte) 0);
        // Data start at 64, the offset written above; the bytes between the blockette's end and 64
        // stay zero.
        b.position(64);
        for (int s : samples) {
            b.putInt(s);
        }
        // Unused space after the last sample stays zero.
        return b.array();
    }

    public static DataRecord dataRecord(String net, String sta, String loc, String chan, Date start, float sps,
                                        int[] samples) throws Exception {
        return (DataRecord) DataRecord.read(record(net, sta, loc, chan, start, sps, samples));
    }

    private static byte[] code(String s, int len) {
        return Utility.pad(s.getBytes(), len, (byte) ' ');
    }
}
