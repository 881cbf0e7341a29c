package gartetec.jdbc.sqlserverbase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import gartetec.sqlserverutil.DigitWriter;

/**
 * A date and time by its fields, with nanoseconds, and the calendar whose time zone places it in
 * time (the default zone when none). The fields are lenient: a day or second count past its range
 * rolls over into the fields above it, on a purely Gregorian calendar.
 */
public class CalendarDateTime {
    private final int year, month, day, hour, minute, second, nanos;
    private final Calendar calendar;

    public CalendarDateTime(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar calendar) {
        GregorianCalendar fields = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        fields.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
        fields.clear();
        fields.set(year, month, day, hour, minute, second);
        this.year = fields.get(Calendar.YEAR);
        this.month = fields.get(Calendar.MONTH);
        this.day = fields.get(Calendar.DAY_OF_MONTH);
        this.hour = fields.get(Calendar.HOUR_OF_DAY);
        this.minute = fields.get(Calendar.MINUTE);
        this.second = fields.get(Calendar.SECOND);
        this.nanos = nanos;
        this.calendar = calendar;
    }

    public static CalendarDateTime withCalendar(CalendarDateTime value, Calendar calendar) {
        return new CalendarDateTime(value.year, value.month, value.day, value.hour, value.minute, value.second, value.nanos, calendar);
    }

    public int getYear() { return year; }
    public int getYearSince1900() { return year - 1900; }
    /** The month, 0 for January. */
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHour() { return hour; }
    public int getMinute() { return minute; }
    public int getSecond() { return second; }
    public int getNanos() { return nanos; }

    /**
     * The instant of these fields in the calendar's time zone.
     */
    public long getTimeInMillis() {
        Calendar zoned = new GregorianCalendar(calendar == null ? TimeZone.getDefault() : calendar.getTimeZone());
        zoned.clear();
        zoned.set(year, month, day, hour, minute, second);
        return zoned.getTimeInMillis() + nanos / 1000000;
    }

    /**
     * yyyy-mm-dd hh:mm:ss followed by exactly scale fraction digits.
     */
    public String format(int scale) {
        char[] text = new char[scale == 0 ? 19 : 20 + scale];
        int p = DigitWriter.writeDigits(text, 0, year, 4);
        text[p++] = '-';
        p = DigitWriter.writeDigits(text, p, month + 1, 2);
        text[p++] = '-';
        p = DigitWriter.writeDigits(text, p, day, 2);
        text[p++] = ' ';
        p = DigitWriter.writeDigits(text, p, hour, 2);
        text[p++] = ':';
        p = DigitWriter.writeDigits(text, p, minute, 2);
        text[p++] = ':';
        p = DigitWriter.writeDigits(text, p, second, 2);
        if (scale > 0) {
            text[p++] = '.';
            DigitWriter.writeDigits(text, p, nanos / BaseData.MULTIPLIERS[scale], scale);
        }
        return new String(text);
    }

    /**
     * yyyy-mm-dd hh:mm:ss.fraction, the fraction without trailing zeros but at least one digit.
     */
    @Override
    public String toString() {
        int scale = 9;
        while (scale > 1 && nanos % BaseData.MULTIPLIERS[scale - 1] == 0)
            scale--;
        return format(scale);
    }
}
