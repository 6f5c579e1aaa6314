package org.renveno;

/**
 * The checked exception that the devices and the capture wrapper report their failures with.
 */
public class BaseException extends Exception {
    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }
}
