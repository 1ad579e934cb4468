/*
 * Checked exception for the crocus package, offering the four usual Exception constructor forms.
 */
package edu.sc.seis.crocus;

public class CrocusException extends Exception {

    public CrocusException() {}

    public CrocusException(String message) {
        super(message);
    }

    public CrocusException(Throwable cause) {
        super(cause);
    }

    public CrocusException(String message, Throwable cause) {
        super(message, cause);
    }
}
