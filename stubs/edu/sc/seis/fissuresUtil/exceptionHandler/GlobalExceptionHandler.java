// Stand-in written for this project from its callers: logs errors that the caller goes on after.
package edu.sc.seis.fissuresUtil.exceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalExceptionHandler {

    public static void handle(String message, Throwable t) {
        logger.error(message, t);
    }

    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);
}
