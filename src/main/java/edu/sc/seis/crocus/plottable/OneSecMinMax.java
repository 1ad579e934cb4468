package edu.sc.seis.crocus.plottable;

import com.netflix.astyanax.model.Column;

import java.nio.ByteBuffer;

/**
 * One column of the onesecminmax family: the epoch second and its minimum and maximum sample,
 * stored as two ints.
 */
public class OneSecMinMax {

    public OneSecMinMax(Column<Long> col) {
        // The column name is the epoch second.
        second = col.getName();
        ByteBuffer value = ByteBuffer.wrap(col.getByteArrayValue());
        // The value holds 8 bytes, min then max, as big-endian ints, the ByteBuffer default.
        min = value.getInt();
        max = value.getInt();
    }

    /** The column value for min and max. */
    public static byte[] toBytes(int min, int max) {
        // For example, min -5 and max 7 give FF FF FF FB 00 00 00 07.
        return ByteBuffer.allocate(8).putInt(min).putInt(max).array();
    }

    public long getSecond() {
        return second;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    private long second;

    private int min;

    private int max;
}
