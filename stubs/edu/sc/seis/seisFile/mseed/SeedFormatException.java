// Stand-in written for this project from its callers: thrown when bytes are not a valid miniSEED record.
package edu.sc.seis.seisFile.mseed;

public class SeedFormatException extends Exception {

    public SeedFormatException(String message) {
        super(message);
    }
}
