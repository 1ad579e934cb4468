// Stand-in written for this project from its callers: the checked error of the Fissures services.
package edu.iris.Fissures;

public class FissuresException extends Exception {

    public FissuresException(String message, Throwable cause) {
        super(message, cause);
    }
}
