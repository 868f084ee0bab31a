package com.my.mcsocial;

/**
 * A calendar date; year is 0 when unknown.
 */
public class MCSDate {
    final int day;
    final int month;
    final int year;

    public MCSDate(int day, int month) {
        this(day, month, 0);
    }

    public MCSDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MCSDate)) return false;
        MCSDate d = (MCSDate) o;
        return day == d.day && month == d.month && year == d.year;
    }

    @Override
    public int hashCode() {
        return (year * 13 + month) * 32 + day;
    }

    @Override
    public String toString() {
        return day + "." + month + (year != 0 ? "." + year : "");
    }
}
