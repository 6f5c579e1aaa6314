package org.renveno;

/**
 * A failure reported by an outside library, such as the capture library.
 */
public class ExternalException extends BaseException {
    public ExternalException(Throwable cause) {
        super(cause);
    }
}
