/*
 * Checks that put on a mutation batch writes the first-data column of a channel's info row with
 * the given start date, by reading that column back.
 */
package edu.sc.seis.crocus.cassandra;

import static edu.sc.seis.crocus.cassandra.StoreTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.netflix.astyanax.MutationBatch;

import java.util.Date;

import org.junit.Test;

public class DataExtentCFUtilTest {

    @Test
    public void putWritesTheFirstDataColumn() throws Exception {
        NSLC nslc = new NSLC("XX", "EXT1", "", "BHZ");
        Date start = at(today(), 60);
        MutationBatch m = context().getClient().prepareMutationBatch();
        new DataExtentCFUtil().put(m, nslc, start, at(start, 60)).execute();
        assertEquals(start, context().getClient().prepareQuery(DataExtentCFUtil.CF_INFO).getKey(nslc).execute().getResult()
                .getDateValue(DataExtentCFUtil.FIRST_COL_NAME, null));
    }
}
