/*
 * Checked exception with the four standard constructors: none, message, cause, and message with
 * cause.
 */
package edu.sc.seis.crocus.cassandra;

public class CrocusExtractionException extends Exception {
    public CrocusExtractionException() { }

    public CrocusExtractionException(String message) {
        super(message);
    }

    public CrocusExtractionException(Throwable cause) {
        super(cause);
    }

    public CrocusExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
