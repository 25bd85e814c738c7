package digital.tail.sdk.tail_mobile_sdk.exception;

/**
 * Thrown by TailDMP.getInstance() while the library is not set up.
 */
public class TailDMPException extends Exception {
    public TailDMPException(String message) {
        super(message);
    }
}
