package edu.sc.seis.crocus.cassandra;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netflix.astyanax.MutationBatch;

import edu.sc.seis.seisFile.mseed.DataRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class LegacyChanYDLoaderTest {

    @Test
    public void rebuildsChannelDaysFromTheMSeedRows() throws Exception {
        DataRecord[] drs = records("LEG1", at(today(), 600), 1);
        NSLCDay rowKey = new NSLCDay(drs[0]);
        MutationBatch m = context().getClient().prepareMutationBatch();
        // Cleared first; store below lists no channel-days, so only the loader can add this one.
        m.withRow(ChannelYearDayWriter.getColFamilyDef(), rowKey.getNSLC()).delete();
        m.execute();
        store(drs);
        assertFalse(ChannelYearDayWriter.loadFromCassandra(context().getClient()).containsKey(rowKey.getNSLC()));
        File props = File.createTempFile("crocus", ".properties");
        props.deleteOnExit();
        // A temporary copy of the default properties, extended below.
        Files.copy(new File("crocus.properties").toPath(), new FileOutputStream(props));
        // ten years, so that every stored day still gets a positive time to live
        Files.write(props.toPath(), "\ncrocus.daystolive=3650\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        LegacyChanYDLoader.main(new String[] {"-p", props.getPath()});
        // earlier days' rows of this channel stay listed after their records expire, so their days may come back too
        assertTrue(ChannelYearDayWriter.loadFromCassandra(context().getClient()).get(rowKey.getNSLC()).contains(rowKey.getYearDay()));
    }
}
