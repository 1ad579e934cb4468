// Stand-in written for this project from its callers: thrown when record data cannot be decoded.
package edu.iris.dmc.seedcodec;

public class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }
}
