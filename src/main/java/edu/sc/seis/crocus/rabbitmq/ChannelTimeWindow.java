/*
 * Describes a request for one seismic channel over a time window, and converts it to and from a
 * fixed-width byte message. The layout is the network, station, location and channel codes, each
 * padded with spaces to 2, 5, 2 and 3 bytes, followed by the start and end times as two 8-byte
 * longs. That makes 28 bytes in all. write produces this layout and the byte-array constructor
 * parses it back, trimming the padding, so both sides must use the same field widths.
 */
package edu.sc.seis.crocus.rabbitmq;

import edu.iris.Fissures.model.MicroSecondDate;
import edu.sc.seis.seisFile.mseed.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ChannelTimeWindow  {
    
    public ChannelTimeWindow(String net, String sta, String locId, String chan, MicroSecondDate start, MicroSecondDate end) {
        this.networkCode = net;
        this.stationCode = sta;
        this.locationId = locId;
        this.channelCode = chan;
        this.startTime = start;
        this.endTime = end;
    }

    public ChannelTimeWindow(byte[] buf) {
        this(buf, 0);
    }
    
    public ChannelTimeWindow(byte[] buf, int offset) {
        // Requires offset plus 28 bytes (12 of codes and two 8-byte times); a null or short buffer
        // throws before any field is set.
        if (buf == null || buf.length < offset+NET_CODE_LEN+STA_CODE_LEN+LOC_ID_LEN+CHAN_CODE_LEN+2*8) {
            throw new IllegalArgumentException("not enough bytes: "+(buf == null ? "null" : buf.length));
        }
        networkCode = new String(buf, offset, NET_CODE_LEN).trim();
        // bufPos counts from the start of the record, so offset is added separately at each read.
        int bufPos = NET_CODE_LEN;
        stationCode = new String(buf, offset+bufPos, STA_CODE_LEN).trim();
        bufPos+=STA_CODE_LEN;
        locationId =  new String(buf, offset+bufPos, LOC_ID_LEN).trim();
        bufPos +=LOC_ID_LEN;
        channelCode = new String(buf, offset+bufPos, CHAN_CODE_LEN).trim();
        bufPos +=CHAN_CODE_LEN;
        // bufPos++ inside the argument list reads the eight time bytes left to right, in buffer
        // order.
        startTime = new MicroSecondDate(Utility.bytesToLong(buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                false));
        // bufPos is now 20, past the start time, so this reads bytes 20 to 27 of the record.
        endTime = new MicroSecondDate(Utility.bytesToLong(buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                buf[offset+bufPos++],
                false));
    }
    
    /**
     * Closing the stream flushes DataOutputStream before the bytes are taken, giving exactly one
     * 28-byte record for codes that fit their widths.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        write(dos);
        dos.close();
        return bos.toByteArray();
    }
    
    public void write(DataOutputStream dos) throws IOException {
        try {
            dos.write(Utility.pad(networkCode.getBytes("ASCII"), NET_CODE_LEN, (byte)' '));
            dos.write(Utility.pad(stationCode.getBytes("ASCII"), STA_CODE_LEN, (byte)' '));
            dos.write(Utility.pad(locationId.getBytes("ASCII"), LOC_ID_LEN, (byte)' '));
            dos.write(Utility.pad(channelCode.getBytes("ASCII"), CHAN_CODE_LEN, (byte)' '));
            // Time is written as microseconds, milliseconds times 1000 plus the sub-millisecond
            // part, as a big-endian long per DataOutputStream.
            dos.writeLong(startTime.getTime()*1000+startTime.getMicroSeconds());
            dos.writeLong(endTime.getTime()*1000+endTime.getMicroSeconds());
        } catch(UnsupportedEncodingException e) {
            // Wraps the checked encoding exception so callers only deal with IOException from the
            // stream.
            throw new RuntimeException("ASCII not known???", e);
        }
    }
    
    public MicroSecondDate getStartTime() {
        return startTime;
    }

    public MicroSecondDate getEndTime() {
        return endTime;
    }

    public String getStationCode() {
        return stationCode;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getNetworkCode() {
        return networkCode;
    }
    
    @Override
    public String toString() {
        return networkCode+"."+stationCode+"."+locationId+"."+channelCode+" "+startTime+" "+endTime;
    }
    protected MicroSecondDate startTime, endTime;
    
    protected String stationCode;
    
    protected String locationId;
    
    protected String channelCode;
    
    protected String networkCode;
    
    /**
     * These widths define the message format for both reading and writing; changing one shifts
     * every later field and the 28-byte minimum.
     */
    public static int NET_CODE_LEN = 2;
    public static int STA_CODE_LEN = 5;
    public static int LOC_ID_LEN = 2;
    public static int CHAN_CODE_LEN = 3;

}
