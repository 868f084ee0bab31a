/*
 * An immutable day, month and optional year; the two-argument constructor sets year to 0.
 */
package com.my.mcsocial;

/**
 * A calendar date; year is 0 when unknown.
 */
public class MCSDate {
    public final int day;
    public final int month;
    public final int year;

    public MCSDate(int day, int month) {
        this(day, month, 0);
    }

    public MCSDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    @Override
    public String toString() {
        // The year is shown only when it is set: (4, 7, 1990) prints "4.7.1990" and (4, 7) prints
        // "4.7".
        return day + "." + month + (year != 0 ? "." + year : "");
    }
}
