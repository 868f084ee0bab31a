/*
 * Reports a cancel by the user, either with the UNKNOWN code or wrapping the cause that signalled
 * it.
 */
package com.my.mcsocial;

public class MCSUserCancelException extends MCSocialException {
    public MCSUserCancelException() {
        super(UNKNOWN, "Cancelled by the user");
    }

    public MCSUserCancelException(Throwable cause) {
        super("Cancelled by the user", cause);
    }
}
