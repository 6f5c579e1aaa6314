package org.renveno;

/**
 * A device or library that could not be set up; the message names what failed.
 */
public class InitializationException extends BaseException {
    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
