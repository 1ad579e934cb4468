/*
 * Wraps one miniSEED data record as a column. The column name is the "zz" prefix plus the record's
 * start time. The value is the record's raw bytes, produced by the record's own write method and
 * parsed back with SeedRecord.read.
 */
package edu.sc.seis.crocus.cassandra.timedData;

import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.fissuresUtil.mseed.FissuresConvert;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.mseed.SeedRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MiniSeedTimedData extends TimedData {

    public MiniSeedTimedData(DataRecord dr) {
        super(MSEED_PREFIX, FissuresConvert.getMicroSecondTime(dr.getHeader().getStartBtime()));
        this.dr = dr;
    }

    public MiniSeedTimedData(Column<PrefixedDate> col) throws SeedFormatException, IOException {
        super(col);
        // The cast assumes the stored bytes hold a data record and not another SEED record type.
        this.dr = (DataRecord)SeedRecord.read(col.getByteArrayValue());
    }

    @Override
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteStream);
        dr.write(dos);
        // Closing flushes the stream before toByteArray copies out the bytes.
        dos.close();
        return byteStream.toByteArray();
    }
    
    public DataRecord getDataRecord() {
        return dr;
    }

    DataRecord dr;

    public static final String MSEED_PREFIX = "zz";
}
