// Stand-in written for this project from its callers: converts miniSEED times, rates and records to Fissures types.
package edu.sc.seis.fissuresUtil.mseed;

import edu.iris.Fissures.FissuresException;
import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.model.SamplingImpl;
import edu.iris.Fissures.model.TimeInterval;
import edu.iris.Fissures.model.UnitImpl;
import edu.iris.Fissures.seismogramDC.LocalSeismogramImpl;
import edu.iris.dmc.seedcodec.CodecException;
import edu.sc.seis.seisFile.mseed.Btime;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

public class FissuresConvert {

    /** @return the UTC time of the Btime, its tenth-millis kept as micros */
    public static MicroSecondDate getMicroSecondTime(Btime b) {
        long seconds = LocalDate.ofYearDay(b.year, b.jday).toEpochDay() * 86400 + b.hour * 3600 + b.min * 60 + b.sec;
        return new MicroSecondDate(seconds * 1000000 + b.tenthMilli * 100L);
    }

    public static SamplingImpl convertSampleRate(DataRecord dr) {
        return new SamplingImpl(1, new TimeInterval(1.0 / dr.getHeader().getSampleRate(), UnitImpl.SECOND));
    }

    /**
     * Decompresses the records and joins their samples into one seismogram that begins at the
     * first record's start, with the channel id of the first record's codes.
     */
    public static LocalSeismogramImpl toFissuresSeismogram(List<DataRecord> drList) throws SeedFormatException,
            FissuresException {
        int[] data = new int[0];
        for(DataRecord dr : drList) {
            try {
                int[] more = dr.decompress().getAsInt();
                int n = data.length;
                data = Arrays.copyOf(data, n + more.length);
                System.arraycopy(more, 0, data, n, more.length);
            } catch(CodecException e) {
                throw new FissuresException("cannot decompress " + dr, e);
            }
        }
        DataHeader h = drList.get(0).getHeader();
        MicroSecondDate begin = getMicroSecondTime(h.getStartBtime());
        ChannelId id = new ChannelId(new NetworkId(h.getNetworkCode().trim(), begin.getFissuresTime()),
                                     h.getStationIdentifier().trim(),
                                     h.getLocationIdentifier().trim(),
                                     h.getChannelIdentifier().trim(),
                                     begin.getFissuresTime());
        return new LocalSeismogramImpl(id, begin, convertSampleRate(drList.get(0)), data);
    }
}
