/*
 * An UNKNOWN-coded error naming the missing item: "Group" and "5" give "Group '5' not found".
 */
package com.my.mcsocial;

public class MCSNotFoundException extends MCSocialException {
    public MCSNotFoundException(String what, String id) {
        super(UNKNOWN, what + " '" + id + "' not found");
    }
}
