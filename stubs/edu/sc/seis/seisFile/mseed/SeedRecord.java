// Stand-in written for this project from its callers: reads miniSEED 2 records from bytes or a stream.
package edu.sc.seis.seisFile.mseed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public abstract class SeedRecord {

    /** Parses the record at the start of bytes, which may hold more than one record. */
    public static SeedRecord read(byte[] bytes) throws IOException, SeedFormatException {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch(EOFException e) {
            throw new SeedFormatException("record cut short, only " + bytes.length + " bytes");
        }
    }

    /**
     * Reads the next whole record: the fixed header, the blockettes up to blockette 1000 (which gives
     * the record length), then the rest. Throws EOFException at the end of the stream.
     */
    public static SeedRecord read(DataInput in) throws IOException, SeedFormatException {
        byte[] buf = new byte[48];
        in.readFully(buf);
        DataHeader header = new DataHeader(buf);
        for (int off = header.firstBlockette, prev = 47; ; off = u16(buf, off + 2)) {
            if (off <= prev) {
                throw new SeedFormatException("no blockette 1000 in " + header);
            }
            buf = fill(in, buf, off + 4);
            if (u16(buf, off) == 1000) {
                buf = fill(in, buf, off + 8);
                int length = 1 << buf[off + 6];
                if (length < buf.length || length > 65536) {
                    throw new SeedFormatException("bad record length 2^" + buf[off + 6] + " in " + header);
                }
                buf = fill(in, buf, length);
                return new DataRecord(buf, header, buf[off + 4], buf[off + 5] == 0);
            }
            prev = off;
        }
    }

    private static byte[] fill(DataInput in, byte[] buf, int len) throws IOException {
        if (len <= buf.length) {
            return buf;
        }
        byte[] more = Arrays.copyOf(buf, len);
        in.readFully(more, buf.length, len - buf.length);
        return more;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
    }
}
