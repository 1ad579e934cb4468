// Stand-in written for this project from its callers: an Earthworm TRACEBUF2 message kept as its bytes.
package edu.sc.seis.seisFile.earthworm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class TraceBuf2 {

    /** A 64-byte header (starttime f64 at 8, datatype at 57: 's' big-endian, 'i' little-endian), then data. */
    public TraceBuf2(byte[] bytes) {
        this.bytes = bytes;
    }

    public Date getStartDate() {
        ByteOrder order = bytes[57] == 'i' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        return new Date(Math.round(ByteBuffer.wrap(bytes).order(order).getDouble(8) * 1000));
    }

    public byte[] toByteArray() {
        return bytes;
    }

    private byte[] bytes;
}
