/*
 * Command-line diagnostics for the Cassandra keyspace that stores miniSEED in channel-day rows.
 * main reads a properties file named by -p to build the keyspace connection and takes network,
 * station, location, channel, year and day from flags, falling back to built-in defaults. It can
 * list row keys, then queries one NSLCDay row directly and prints each column's start time and
 * prefix. The instance methods share only the Keyspace given to the constructor. tryCoverage and
 * tryDHIService send one channel and time window through SimpleExtract and CrocusDataCenter and
 * print or log the results.
 */
package edu.sc.seis.crocus;

import com.netflix.astyanax.AstyanaxContext;
import com.netflix.astyanax.Keyspace;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.model.Column;
import com.netflix.astyanax.model.ColumnList;
import com.netflix.astyanax.model.Row;
import com.netflix.astyanax.model.Rows;

import edu.iris.Fissures.FissuresException;
import edu.iris.Fissures.IfNetwork.ChannelId;
import edu.iris.Fissures.IfNetwork.NetworkId;
import edu.iris.Fissures.IfSeismogramDC.LocalSeismogram;
import edu.iris.Fissures.IfSeismogramDC.RequestFilter;
import edu.iris.Fissures.model.MicroSecondDate;
import edu.iris.Fissures.network.ChannelIdUtil;
import edu.iris.Fissures.seismogramDC.LocalSeismogramImpl;
import edu.iris.Fissures.seismogramDC.RequestFilterUtil;
import edu.sc.seis.crocus.cassandra.MSeedColumnFamilyUtil;
import edu.sc.seis.crocus.cassandra.NSLCDay;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.crocus.cassandra.SimpleExtract;
import edu.sc.seis.crocus.cassandra.timedData.Coverage;
import edu.sc.seis.crocus.cassandra.timedData.NoCoverage;
import edu.sc.seis.crocus.dhi.CrocusDataCenter;
import edu.sc.seis.fissuresUtil.time.MicroSecondTimeRange;
import edu.sc.seis.seisFile.fdsnws.stationxml.Channel;
import edu.sc.seis.seisFile.mseed.SeedFormatException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.BasicConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state beyond the keyspace, so its methods can be called independently and in any order.
 */
public class Admin {

    public Admin(Keyspace keys) {
        this.keyspace = keys;
    }

    /**
     * Collects the key of each row returned by an all-rows query on the miniSEED column family.
     * The row limit of 2 is passed to that query.
     */
    public List<NSLCDay> allChannels() throws ConnectionException {
        List<NSLCDay> out = new ArrayList<NSLCDay>();
        OperationResult<Rows<NSLCDay, PrefixedDate>> result = this.keyspace.prepareQuery(MSeedColumnFamilyUtil.getMSeedColFamilyDef())
                .getAllRows()
                .setRowLimit(2)
                .execute();
        for(Row<NSLCDay, PrefixedDate> row: result.getResult()) {
            out.add(row.getKey());
        }
        return out;
    }

    /**
     * Each coverage or no-data column is one stored span. The column name carries the start time and
     * the column value holds the end time. A missing or empty row gives an empty list.
     */
    public List<MicroSecondTimeRange> allCoverage(NSLCDay rowKey) throws ConnectionException {
        List<MicroSecondTimeRange> out = new ArrayList<MicroSecondTimeRange>();
        OperationResult<ColumnList<PrefixedDate>> result = this.keyspace.prepareQuery(MSeedColumnFamilyUtil.getMSeedColFamilyDef())
                .getKey(rowKey)
                .execute();
        ColumnList<PrefixedDate> columns = result.getResult();
        for(Column<PrefixedDate> c : columns) {
            // Only coverage and no-data columns hold an end time; record columns hold their bytes.
            if(!c.getName().getPrefix().equals(Coverage.COVERAGE_PREFIX) && !c.getName().getPrefix().equals(NoCoverage.NO_COVERAGE_PREFIX)) {
                continue;
            }
            System.out.println(c.getName());
            out.add(new MicroSecondTimeRange(new MicroSecondDate(c.getName().getStartTime()),
                                             new MicroSecondDate(c.getDateValue())));
        }
        return out;
    }


    /**
     * Asks SimpleExtract for the covered spans of one channel between begin and end. It prints the
     * count and then each span, and returns nothing.
     */
    public void tryCoverage(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end)
            throws SeedFormatException, IOException {
        SimpleExtract se = new SimpleExtract(keyspace);
        List<MicroSecondTimeRange> coverage = se.coverage(net, sta, loc, chan, begin, end);
        System.out.println("coverage size=" + coverage.size());
        for(MicroSecondTimeRange microSecondTimeRange : coverage) {
            System.out.println("coverage: " + microSecondTimeRange);
        }
    }


    /**
     * Sends one request through CrocusDataCenter twice, first asking which parts are available and
     * then fetching the seismograms, and logs how long each call took.
     */
    public void tryDHIService(String net, String sta, String loc, String chan, MicroSecondDate begin, MicroSecondDate end)
            throws SeedFormatException, IOException, FissuresException {
        CrocusDataCenter dc = new CrocusDataCenter(keyspace);
        
        // The network id and the channel id both carry begin as their time, as does the start of
        // the requested window.
        RequestFilter[] request = new RequestFilter[] {new RequestFilter(new ChannelId(new NetworkId(net,
                                                                                                     begin.getFissuresTime()),
                                                                                       sta,
                                                                                       loc,
                                                                                       chan,
                                                                                       begin.getFissuresTime()),
                                                                         begin.getFissuresTime(),
                                                                         end.getFissuresTime())};
        System.out.println("Request: " + RequestFilterUtil.toString(request));
        // Wall-clock stamps are taken around each call. The elapsed milliseconds are divided by
        // 1000 for the log, so 2500 ms is logged as 2.5 seconds.
        java.util.Date beforeAvailable = new java.util.Date();
        List<RequestFilter> out = dc.availableData(Arrays.asList(request));
        java.util.Date afterAvailable = new java.util.Date();
        
        System.out.println("Available: ");
        System.out.println(RequestFilterUtil.toString(out));

        java.util.Date beforeData = new java.util.Date();
        LocalSeismogram[] seis = dc.retrieve_seismograms(request);
        java.util.Date afterData = new java.util.Date();
        logger.info("Retrieve " + seis.length + " seismograms");
        for(int i = 0; i < seis.length; i++) {
            // The cast requires the data center to return LocalSeismogramImpl instances; any other
            // LocalSeismogram throws ClassCastException here.
            LocalSeismogramImpl lseis = (LocalSeismogramImpl)seis[i];

            logger.debug(i + " " + ChannelIdUtil.toStringNoDates(seis[i].channel_id) +
                    " " + lseis.getBeginTime() + " " + lseis.getEndTime());
        }
        logger.info("Available data: " + ((float)(afterAvailable.getTime() - beforeAvailable.getTime()) / 1000) + " seconds");
        logger.info("Retrieve data: " + ((float)(afterData.getTime() - beforeData.getTime()) / 1000) + " seconds");
    }

    
    /**
     * Prints each row key from allChannels, one per line.
     */
    public void tryAllRows() throws ConnectionException {
        List<NSLCDay> chanList = allChannels();
        for(NSLCDay nslc : chanList) {
            System.out.println(nslc);
        }
    }
    

    /**
     * Flags: -p file, -n, -s, -l, -c, -y and -d each take the next argument as their value;
     * --allChanDays takes none.
     */
    public static void main(String[] args) throws Exception,
            FissuresException,
            FileNotFoundException,
            IOException,
            SeedFormatException {
        // Sets up a console log4j appender so that logger output is shown.
        BasicConfigurator.configure();
        // These defaults stand until the matching flag below replaces them.
        String net = "TA";
        String sta = "V53A";
        String loc = "";
        String chan = "BHZ";
        int year = 2013;
        int day = 60;
        boolean listAllChanDays = false;
        Properties props = new Properties();
        // The first pass only loads the -p properties, because the connection built next reads
        // them. A -p given as the last argument has no file to load and is skipped.
        for(int i = 0; i < args.length; i++) {
            if(args[i].equals("-p") && i < args.length - 1) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(args[i + 1]))) {
                    props.load(in);
                }
            }
        }
        AstyanaxContext<Keyspace> context = SimpleExtract.configureContext(props);
        Keyspace keyspace = context.getEntity();
        Admin admin = new Admin(keyspace);
        logger.info("Connect to keyspace ");
        // The second pass reads the remaining flags. Each value flag takes the following argument,
        // so a value flag in last position is ignored. --allChanDays needs no value and is checked
        // before that bound.
        for(int i = 0; i < args.length; i++) {
            if(args[i].equals("--allChanDays"))
                listAllChanDays = true;
            if(i < args.length - 1) {
                if(args[i].equals("-p") && i < args.length - 1) {
                    try (InputStream in = new BufferedInputStream(new FileInputStream(args[i + 1]))) {
                        props.load(in);
                    }
                } else if(args[i].equals("-n")) {
                    net = args[i + 1];
                } else if(args[i].equals("-s")) {
                    sta = args[i + 1];
                } else if(args[i].equals("-l")) {
                    // Location codes go through Channel.fixLocCode before use.
                    loc = Channel.fixLocCode(args[i + 1]);
                } else if(args[i].equals("-c")) {
                    chan = args[i + 1];
                } else if(args[i].equals("-y")) {
                    // A non-numeric -y or -d throws NumberFormatException and ends the run.
                    year = Integer.parseInt(args[i + 1]);
                } else if(args[i].equals("-d")) {
                    day = Integer.parseInt(args[i + 1]);
                }
            }
        }
        if(listAllChanDays) {
            admin.tryAllRows();
        }
        
        // The row key is built from the final flag values, whether or not --allChanDays listed
        // rows first.
        NSLCDay rowKey = new NSLCDay(net, sta, loc, chan, year, day);
        System.out.println("rowkey: " + rowKey);
        // Column start times are printed in UTC with milliseconds, so the output does not depend
        // on the machine's time zone.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ColumnList<PrefixedDate> result = keyspace.prepareQuery(MSeedColumnFamilyUtil.getMSeedColFamilyDef())
                .getKey(rowKey)
                .execute()
                .getResult();
        // A missing row and a row with no columns both take the empty branch.
        if(!result.isEmpty()) {
            System.out.println("direct query result has data");
            Collection<PrefixedDate> colNames = result.getColumnNames();
            for(PrefixedDate prefixedDate : colNames) {
                System.out.println(utcFormat.format(prefixedDate.getStartTime()) + " " +
                        prefixedDate.getPrefix());
            }
        } else {
            System.out.println("direct query result is empty");
        }
    }

    /**
     * Set once by the constructor and used by every instance method.
     */
    Keyspace keyspace;
    
    private static final Logger logger = LoggerFactory.getLogger(Admin.class);
}
