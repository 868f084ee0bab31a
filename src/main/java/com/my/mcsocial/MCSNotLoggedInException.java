/*
 * An UNKNOWN-coded error with the fixed message "Not logged in".
 */
package com.my.mcsocial;

public class MCSNotLoggedInException extends MCSocialException {
    public MCSNotLoggedInException() {
        super(UNKNOWN, "Not logged in");
    }
}
