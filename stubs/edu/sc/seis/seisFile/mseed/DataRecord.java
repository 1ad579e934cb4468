// Stand-in written for this project from its callers: one miniSEED 2 data record, kept as its raw bytes.
package edu.sc.seis.seisFile.mseed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import edu.iris.dmc.seedcodec.Codec;
import edu.iris.dmc.seedcodec.CodecException;
import edu.iris.dmc.seedcodec.DecompressedData;

public class DataRecord extends SeedRecord {

    DataRecord(byte[] bytes, DataHeader header, int encoding, boolean littleEndian) {
        this.bytes = bytes;
        this.header = header;
        this.encoding = encoding;
        this.littleEndian = littleEndian;
    }

    public DataHeader getHeader() {
        return header;
    }

    /** Writes exactly the bytes that were read. */
    public void write(DataOutputStream dos) throws IOException {
        dos.write(bytes);
    }

    public DecompressedData decompress() throws SeedFormatException, CodecException {
        int off = header.dataOffset;
        if (off > bytes.length || (off < 48 && header.getNumSamples() > 0)) {
            throw new SeedFormatException("bad beginning of data " + off + " in " + header);
        }
        ByteBuffer data = ByteBuffer.wrap(bytes, off, bytes.length - off).slice()
                .order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        return Codec.decompress(encoding, data, header.getNumSamples());
    }

    public String toString() {
        return "DataRecord " + header + " encoding " + encoding + " " + bytes.length + " bytes";
    }

    private byte[] bytes;

    private DataHeader header;

    private int encoding;

    private boolean littleEndian;
}
