/*
 * Wraps one Earthworm TraceBuf2 packet as a column. The name is the "tb" prefix plus the packet's
 * start date, and the value is the packet's byte form, rebuilt through the TraceBuf2 byte-array
 * constructor.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.seisFile.earthworm.TraceBuf2;

import java.io.IOException;

public class TraceBuf2TimedData extends TimedData {

    public TraceBuf2TimedData(TraceBuf2 tbuf) {
        super(TRACEBUF2_PREFIX, tbuf.getStartDate());
        this.tbuf = tbuf;
    }

    public TraceBuf2TimedData(Column<PrefixedDate> col) {
        super(col);
        tbuf = new TraceBuf2(col.getByteArrayValue());
    }

    @Override
    public byte[] toBytes() throws IOException {
        return tbuf.toByteArray();
    }

    TraceBuf2 tbuf;

    public static final String TRACEBUF2_PREFIX = "tb";
}
