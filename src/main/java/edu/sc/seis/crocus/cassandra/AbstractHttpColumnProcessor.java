/*
 * Streams columns read from Cassandra into an HTTP servlet response as a file download. Subclasses
 * write body bytes in process through the shared DataOutputStream that wraps the response output
 * stream. doFirst sets the MIME type, the attachment filename and a 200 status once. doLast sends
 * 404 or 204 when doFirst never ran, then closes the stream.
 */
package edu.sc.seis.crocus.cassandra;

import com.netflix.astyanax.model.Column;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpColumnProcessor<T> implements ColumnProcessor<T> {

    public AbstractHttpColumnProcessor(HttpServletResponse response,
                                       boolean noData404) throws IOException {
        this.response = response;
        out = new DataOutputStream(response.getOutputStream());
        this.noData404 = noData404;
    }
    
    public abstract boolean process(Column<T> col);

    public abstract String getMimeType();
    
    public abstract String getFilename();
    
    public void doFirst() {
        // The flag makes every later call a no-op, so headers are set only once; wasDoFirstCalled
        // reads the same flag.
        if(allowDoFirst) {
            allowDoFirst = false;
            response.setContentType(getMimeType());
            response.setHeader("Content-Disposition", "attachment; filename=\""
                    + getFilename() + "\"");
            response.setStatus(HttpServletResponse.SC_OK);
        }
    }

    
    public void doLast() {
        if (! wasDoFirstCalled()) {
            // nothing was written, so only a status is sent
            logger.info("No data");
            // noData404 picks 404 over 204 for an empty result.
            if (noData404) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
        }
        if (out != null) {
            try {
                // A close failure is ignored, so doLast does not throw.
                out.close();
            } catch(IOException e) {}
        }
    }
    
    public boolean wasDoFirstCalled() {return !allowDoFirst;} 

    HttpServletResponse response;
    
    protected final DataOutputStream out;
    
    protected boolean allowDoFirst = true;

    protected boolean noData404 = false;
    
    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpColumnProcessor.class);
}
