/*
 * An UNKNOWN-coded error whose message names the empty field as Class.field, for example
 * "MCSPost.link is required".
 */
package com.my.mcsocial;

/**
 * A field the request needs was left empty, such as MCSPost's link.
 */
public class MCSIncompleteDataException extends MCSocialException {
    public MCSIncompleteDataException(String className, String field) {
        super(UNKNOWN, className + "." + field + " is required");
    }
}
