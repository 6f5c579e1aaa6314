package org.renveno;

/**
 * A device call whose thread was interrupted while it waited.
 */
public class ThreadInterruptedException extends BaseException {
    public ThreadInterruptedException(Throwable cause) {
        super(cause);
    }
}
