/*
 * Writes each Cassandra column's byte value straight to the HTTP output as one miniSEED record,
 * with no parsing or re-encoding. The superclass owns the response, the out stream and the no-data
 * flag. This class adds per-column writing, the FDSN miniSEED MIME type and a download file name.
 */
package edu.sc.seis.crocus.web;

import com.netflix.astyanax.model.Column;

import edu.sc.seis.crocus.cassandra.AbstractHttpColumnProcessor;
import edu.sc.seis.crocus.cassandra.PrefixedDate;
import edu.sc.seis.fissuresUtil.chooser.ClockUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSeedFDSNOutputProcessor extends AbstractHttpColumnProcessor<PrefixedDate> {

    public MSeedFDSNOutputProcessor(HttpServletResponse response, boolean noData404) throws IOException {
        super(response, noData404);
    }

    @Override
    public boolean process(Column<PrefixedDate> c) {
        try {
            out.write(c.getByteArrayValue());
            return true;
        } catch(IOException e) {
            // partially written output can't be recovered, so return false to abort
            logger.warn("problem writing data record bytes", e);
            return false;
        }
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }

    private static final String MIME_TYPE = "application/vnd.fdsn.mseed";

    private static final Logger logger = LoggerFactory.getLogger(MSeedFDSNOutputProcessor.class);

    @Override
    public String getFilename() {
        // The timestamp uses hyphens in place of colons. No time zone is set, so the JVM default
        // zone applies.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
        return "crocus-dataselect-" + sdf.format(ClockUtil.now()) + ".mseed";
    }
}
