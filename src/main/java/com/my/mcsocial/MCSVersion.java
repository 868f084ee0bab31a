/*
 * Exposes the library version name and build number as constants.
 */
package com.my.mcsocial;

public class MCSVersion {
    public static final String LIB_VERSION = "2.2.3";
    public static final String LIB_BUILD   = "8645";
}
