package gartetec.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import gartetec.sqlserverutil.BinarySink;
import gartetec.sqlserverutil.CharacterConverter;

/**
 * The base of every value: its type code, null flag and a cached object value, the conversions of
 * the SQL Server DATETIME and scaled date/time layouts, and the getters that the value classes
 * override.
 */
public class BaseData {

    /**
     * The ones and tens digit of each number from 0 to 99.
     */
    public static final char[] ONES_DIGITS = new char[100];
    public static final char[] TENS_DIGITS = new char[100];

    /**
     * Ticks per second, and nanoseconds per tick, for each scale from 0 to 9.
     */
    public static final int[] DIVISORS = new int[10];
    public static final int[] MULTIPLIERS = new int[10];

    static {
        for (int i = 0; i < 100; i++) {
            ONES_DIGITS[i] = (char) ('0' + i % 10);
            TENS_DIGITS[i] = (char) ('0' + i / 10);
        }
        for (int scale = 0, p = 1; scale < 10; scale++, p *= 10) {
            DIVISORS[scale] = p;
            MULTIPLIERS[9 - scale] = p;
        }
    }

    /**
     * State shared by the conversions of one value.
     */
    protected static class Context {
        public final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }

    protected final Context context = new Context();
    protected BaseConnection connection;
    public int type;
    public boolean isNull;
    protected Object[] cachedValue;
    protected boolean hasCachedValue;

    public BaseData() {
    }

    public BaseData(BaseConnection connection, int type) {
        this.connection = connection;
        this.type = type;
    }

    private static SQLException misuse(String name) {
        return new SQLException("It is a development-time error to call '" + name + "' on this BaseData object.", "HY000");
    }

    public boolean isNull() {
        return isNull;
    }

    public boolean isLob() {
        return false;
    }

    public boolean isValidType(int type) {
        return type == this.type;
    }

    public void setNull() {
        clear();
    }

    public void clear() {
        isNull = true;
        hasCachedValue = false;
        cachedValue = null;
    }

    public void setValue(Object value) throws SQLException {
        cachedValue = new Object[] { value };
        hasCachedValue = true;
        checkNullValue();
    }

    public void setBinaryStream(InputStream value) throws SQLException {
        setValue(value);
    }

    public void setCharacterValue(String value) throws SQLException {
        setValue(value);
    }

    public void setObject(int type, Object value) throws SQLException {
        this.type = type;
        setValue(value);
    }

    public void setBytes(byte[] value, int type) throws SQLException {
        setObject(type, value);
    }

    protected void checkNullValue() throws SQLException {
        isNull = (cachedValue[0] == null);
    }

    public void populate(BaseData value) throws SQLException {
        isNull = value.isNull;
        type = value.type;
        hasCachedValue = value.hasCachedValue;
        cachedValue = value.cachedValue;
    }

    public Object getObject() throws SQLException {
        return (isNull || !hasCachedValue) ? null : cachedValue[0];
    }

    public String getString() throws SQLException {
        Object value = getObject();
        return (value == null) ? null : value.toString();
    }

    public BaseData copy() throws SQLException { throw misuse("copy"); }
    public void setWrapResults(boolean enable) throws SQLException { throw misuse("setWrapResults"); }
    public void setNullValue(int type) throws SQLException { throw misuse("setNullValue"); }
    public void setBytes(byte[] value, int valueLength, int scale, boolean useDateTime, int type) throws SQLException { throw misuse("setBytes"); }
    public int getInt() throws SQLException { throw misuse("getInt"); }
    public Object getValue() throws SQLException { throw misuse("getValue"); }
    public byte[] getBytes() throws SQLException { throw misuse("getBytes"); }
    public byte[] copyBytes() throws SQLException { throw misuse("copyBytes"); }
    public byte[] getBytes(int maxTypeSize, CharacterConverter collation, ErrorFactory ef) throws SQLException { throw misuse("getBytes"); }
    public byte[] getBytesLimited(int maxLength, BinarySink sink, ErrorFactory errorFactory) throws SQLException { throw misuse("getBytesLimited"); }
    public String getStringLimited(int maxLength, ErrorFactory errorFactory) throws SQLException { throw misuse("getStringLimited"); }
    public Date getDate(int jdbcType, ErrorFactory errorFactory) throws SQLException { throw misuse("getDate"); }
    public Date getDateWithCalendar(int jdbcType, Calendar cal, ErrorFactory errorFactory) throws SQLException { throw misuse("getDateWithCalendar"); }
    public Time getTime(int jdbcType, ErrorFactory errorFactory) throws SQLException { throw misuse("getTime"); }
    public Time getTimeWithCalendar(int jdbcType, Calendar cal, ErrorFactory errorFactory) throws SQLException { throw misuse("getTimeWithCalendar"); }
    public CalendarDateTime getSqlDateTime() throws SQLException { throw misuse("getSqlDateTime"); }
    public CalendarDateTime getSqlDateTimeLimited(int maxFractionalDigits, ErrorFactory errorFactory) throws SQLException { throw misuse("getSqlDateTimeLimited"); }
    public CalendarDateTime getTimestamp(int jdbcType, Calendar cal, ErrorFactory errorFactory) throws SQLException { throw misuse("getTimestamp"); }
    public InputStream getBinaryStream(int length, BaseConnection connection, ErrorFactory errorFactory) throws SQLException { throw misuse("getBinaryStream"); }
    public InputStream getBinaryStream(int length, BaseConnection connection, ErrorFactory errorFactory, boolean useTypeInfo) throws SQLException { throw misuse("getBinaryStream"); }
    public InputStream getAsciiStream(int length, BaseConnection connection, ErrorFactory errorFactory) throws SQLException { throw misuse("getAsciiStream"); }
    public InputStream getAsciiStream(int length, BaseConnection connection, ErrorFactory errorFactory, boolean useTypeInfo) throws SQLException { throw misuse("getAsciiStream"); }
    public Reader getCharacterStream(int length, BaseConnection connection, ErrorFactory errorFactory) throws SQLException { throw misuse("getCharacterStream"); }
    public Reader getCharacterStream(int length, BaseConnection connection, ErrorFactory errorFactory, boolean useTypeInfo) throws SQLException { throw misuse("getCharacterStream"); }
    public void writeTo(ValueWriter w) throws SQLException { throw misuse("writeTo"); }
    public void readFrom(ValueReader reader) throws SQLException { throw misuse("readFrom"); }

    // SQL Server DATETIME: int days since 1900-01-01, then int ticks of 1/300 second, little-endian

    private static int intAt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
    }

    CalendarDateTime toDateTime(byte[] data) {
        int ticks = intAt(data, 4);
        int millis = (int) (((ticks % 300) * 1000L + 150) / 300);
        return new CalendarDateTime(1900, 0, 1 + intAt(data, 0), 0, 0, ticks / 300, millis * 1000000, null);
    }

    protected Date toDate(Calendar cal, byte[] data) {
        CalendarDateTime cdt = toDateTime(data);
        return new Date(new CalendarDateTime(cdt.getYear(), cdt.getMonth(), cdt.getDay(), 0, 0, 0, 0, cal).getTimeInMillis());
    }

    protected Time toTime(Calendar cal, byte[] data) {
        CalendarDateTime cdt = toDateTime(data);
        return new Time(new CalendarDateTime(1970, 0, 1, cdt.getHour(), cdt.getMinute(), cdt.getSecond(), 0, cal).getTimeInMillis());
    }

    protected CalendarDateTime toTimestamp(Calendar cal, byte[] data) {
        return CalendarDateTime.withCalendar(toDateTime(data), cal);
    }

    // Scaled layout: little-endian ticks of 10^-scale seconds, then a three-byte day count from
    // January 1 of year 1

    /**
     * Decodes the time bytes into ticks[1] seconds and ticks[2] nanoseconds.
     */
    protected void decodeTime(int offset, int length, int[] ticks, int scale, byte[] data) {
        long value = 0;
        for (int i = offset + length - 1; i >= offset; i--)
            value = value * 256 + (data[i] & 0xFF);
        ticks[1] = (int) (value / DIVISORS[scale]);
        ticks[2] = (int) (value % DIVISORS[scale]) * MULTIPLIERS[scale];
    }

    /**
     * Decodes the date bytes into ticks[0], the day of month counted from January 1 of year 1.
     */
    protected void decodeDate(int offset, int length, int[] ticks, byte[] data) {
        int days = 0;
        for (int i = offset + length - 1; i >= offset; i--)
            days = (days << 8) + (data[i] & 0xFF);
        ticks[0] = days + 1;
    }

    /**
     * Moves the instant so that its wall-clock fields in the default zone stand in cal's zone, or
     * the other way round when toDefault is set.
     */
    private static long adjust(long millis, Calendar cal, boolean toDefault) {
        if (cal == null)
            return millis;
        TimeZone from = TimeZone.getDefault(), to = cal.getTimeZone();
        return toDefault ? millis + to.getOffset(millis) - from.getOffset(millis) : millis + from.getOffset(millis) - to.getOffset(millis);
    }

    protected Date adjustDate(Date date, Calendar cal, boolean toDefault) {
        return new Date(adjust(date.getTime(), cal, toDefault));
    }

    protected Time adjustTime(Time time, Calendar cal, boolean toDefault) {
        return new Time(adjust(time.getTime(), cal, toDefault));
    }
}
