/*
 * Checks ChannelTimeWindow's byte form (12 bytes of space-padded codes, then start and end as
 * 8-byte microsecond longs) and that it reads back correctly from an offset inside a larger
 * buffer.
 */
package edu.sc.seis.crocus.rabbitmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.iris.Fissures.model.MicroSecondDate;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ChannelTimeWindowTest {

    @Test
    public void wireFormIsPaddedCodesThenMicrosecondTimes() throws Exception {
        byte[] wire = new ChannelTimeWindow("IU", "ANMO", "", "BHZ", new MicroSecondDate(1000250L), new MicroSecondDate(2000500L)).toBytes();
        // The 12 code bytes plus two longs give the 28-byte length; ByteBuffer writes the longs
        // big-endian.
        assertArrayEquals(ByteBuffer.allocate(28).put("IUANMO   BHZ".getBytes()).putLong(1000250L).putLong(2000500L).array(), wire);
        // read back from behind three other bytes
        byte[] buf = ByteBuffer.allocate(31).put(new byte[3]).put(wire).array();
        ChannelTimeWindow back = new ChannelTimeWindow(buf, 3);
        assertEquals("IU.ANMO..BHZ", back.getNetworkCode() + "." + back.getStationCode() + "." + back.getLocationId() + "." + back.getChannelCode());
        assertEquals(1000250L, back.getStartTime().getMicroSecondTime());
        assertEquals(2000500L, back.getEndTime().getMicroSecondTime());
    }

    @Test(expected = IllegalArgumentException.class)
    public void tooFewBytesAreRefused() {
        // From offset 3, a 30-byte array leaves 27 bytes, one short of 28.
        new ChannelTimeWindow(new byte[30], 3);
    }
}
