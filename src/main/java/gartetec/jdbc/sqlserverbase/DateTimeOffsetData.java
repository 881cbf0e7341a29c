/*
 * Keeps a SQL Server date-time-with-offset value as its raw encoded bytes, along with the length,
 * scale and return-style flag needed to read it, and converts it to JDBC types on demand. The
 * date, time, string, character and object getters all go through decodeValue. decodeValue reads
 * the time, day count and offset from the byte layout using the shared context calendar. It
 * returns either a CalendarDateTime or a text form with the offset applied. The setters, populate
 * and copy store the byte array by reference, so several holders can share one buffer. writeTo and
 * readFrom exchange the length, bytes, scale and flag in a fixed order, with -1 as the NULL
 * marker.
 */
package gartetec.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import gartetec.sqlserverutil.BinarySink;
import gartetec.sqlserverutil.NumberFormatter;
import gartetec.sqlserverutil.StringStreams;

/**
 * Holds the value of a DateTimeOffset in its encoded byte form.
 */
public class DateTimeOffsetData extends BaseData {

    private static String footprint = "$Revision: #1 $";

    /**
     * The data value as byte array.
     */
    private byte[] data;

    /**
     * Indicates whether to wrap results inside LengthLimitedInputStream or LengthLimitedReader
     * object.
     */
    private boolean wrapResults = true;

    /**
     * the scale of the value.
     */
    private int scale;

    /**
     * carries whether or not this value should be returned as DateTime or string type.
     */
    private boolean useDateTime = true;

    /**
     * length of the binary value.
     */
    private int length;

    /**
     * Fixes the type code to 115 before any value is set; populate puts the same code back after
     * copying from another value.
     */
    public DateTimeOffsetData() {
        super.type = 115;
    }

    /**
     * Enables or disables wrapping of results inside LengthLimitedInputStream or
     * LengthLimitedReader object.
     *
     * @param enable whether results are wrapped
     */
    @Override
    public void setWrapResults(boolean enable) {
        // Read by getCharacterStream and getBinaryStream; both getAsciiStream overloads wrap their
        // stream whatever this holds.
        wrapResults = enable;
    }

    // Populate from another value

    @Override
    public void populate(BaseData value) throws SQLException {
        super.populate(value);

        if (!super.isNull) {
            if (!(value instanceof DateTimeOffsetData)) {
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.",
                        "HY000");
            }
            // Shares the source's byte array rather than copying it, so bytes later written into
            // that array by readFrom show up in both objects.
            data = ((DateTimeOffsetData) value).data;
            useDateTime = ((DateTimeOffsetData) value).useDateTime;
            length = ((DateTimeOffsetData) value).length;
            scale = ((DateTimeOffsetData) value).scale;
        }

        // Set after super.populate so the type code stays this class's own, whatever the base
        // assigned.
        super.type = 115;
    }

    // Get and set items of DateTimeOffsetData

    @Override
    protected void checkNullValue() throws SQLException {
        // cachedValue[0] must hold a byte array or null; a null there marks the value as SQL NULL.
        byte[] value = (byte[]) super.cachedValue[0];

        if (value == null) {
            super.isNull = true;
        }
        else {
            super.isNull = false;
            length = value.length;
        }

        data = value;
    }

    @Override
    public void setNullValue(int type) throws SQLException {
        // Rejects codes that isValidType refuses before any state changes, so a failed call leaves
        // the current value intact.
        if (!isValidType(type)) {
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.",
                    "HY000");
        }

        super.isNull = true;
        super.type = type;

        data = null;

        super.hasCachedValue = false;
        super.cachedValue = null;
    }

    @Override
    public void clear() {
        super.isNull = true;
        data = null;

        super.hasCachedValue = false;
        super.cachedValue = null;
    }

    /**
     * Sets the BaseData object value using retained byte array reference (not copy).
     */
    @Override
    public void setBytes(byte[] value, int valueLength, int scale, boolean useDateTime,
            int type) {
        // valueLength, not value.length, is kept as the encoded size, so a larger buffer may carry
        // a shorter value; decodeValue locates the date and offset bytes by counting back from
        // this length.
        super.type = type;
        this.scale = scale;
        super.hasCachedValue = false;
        super.cachedValue = null;
        this.useDateTime = useDateTime;

        if (value == null) {
            super.isNull = true;
            data = null;
            // A NULL value resets the length to zero while scale and the flag keep the values just
            // passed.
            this.length = 0;
        }
        else {
            super.isNull = false;
            data = value;
            this.length = valueLength;
        }
    }

    @Override
    public void setObject(int type,
            Object value) throws SQLException {
        super.type = type;
        super.hasCachedValue = false;
        super.cachedValue = null;

        if (value == null) {
            super.isNull = true;
            data = null;
        }
        else {
            super.isNull = false;
            // value must be a byte array; any other non-null object makes this cast throw
            // ClassCastException.
            data = (byte[]) value;
            length = data.length;
        }
    }

    @Override
    public Object getObject() throws SQLException {
        if (super.isNull) {
            return null;
        }

        // The flag stored by setBytes, readFrom or populate decides between a CalendarDateTime and
        // the offset-bearing string.
        return decodeValue(useDateTime);
    }

    @Override
    public InputStream getAsciiStream(int stringLength,
            BaseConnection connection, ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            // decodeValue(false) always yields a String, even when useDateTime is set, so stream
            // output carries the offset text form or, at zero offset, CalendarDateTime's text.
            String val = (String) decodeValue(false);
            InputStream stream = StringStreams.toAsciiStream(val);
            int streamLength = val.length();

            if (!(stream instanceof LengthLimitedInputStream)) {
                // The stream's cap starts as the decoded text's length and is replaced by
                // stringLength when the caller gives one.
                stream = new LengthLimitedInputStream(stream, streamLength, connection, errorFactory);
            }
            if (stringLength != -1) {
                ((LengthLimitedInputStream) stream).limit = stringLength;
            }

            return stream;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            // Any non-SQL failure during decoding, such as a scale outside MULTIPLIERS, is reported
            // as error 6024 from the factory.
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public InputStream getAsciiStream(int stringLength,
            BaseConnection connection, ErrorFactory errorFactory, boolean useTypeInfo) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            // Behaves as the three-argument overload.
            String val = (String) decodeValue(false);
            InputStream stream = StringStreams.toAsciiStream(val);
            int streamLength = val.length();

            if (!(stream instanceof LengthLimitedInputStream)) {
                stream = new LengthLimitedInputStream(stream, streamLength, connection, errorFactory);
            }
            if (stringLength != -1) {
                ((LengthLimitedInputStream) stream).limit = stringLength;
            }

            return stream;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public byte[] getBytes() throws SQLException {
        // Returns the stored array itself when it holds just the value, so changes made by the
        // caller reach this value and any holder sharing the array; a longer array is copied up
        // to the value's length, and a NULL value gives null.
        if (super.isNull) {
            return null;
        }
        return (data.length == length) ? data : Arrays.copyOf(data, length);
    }

    @Override
    public byte[] getBytesLimited(int maxLength,
            BinarySink sink,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            byte[] bytes = data;
            int byteCount = length;

            // Return truncated value if maxLength is specified and the value is longer than maxLength.
            if ((maxLength != -1) && (byteCount > maxLength)) {
                byteCount = maxLength;
            }
            if (bytes.length > byteCount) {
                // With maxLength 4 and a 10-byte value only bytes 0 to 3 are copied out, and an
                // array longer than the value is cut to its length; the stored array stays whole.
                byte[] truncatedValue = new byte[byteCount];
                System.arraycopy(bytes, 0, truncatedValue, 0, byteCount);
                bytes = truncatedValue;
            }

            return bytes;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public Reader getCharacterStream(int stringLength,
            BaseConnection connection, ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            String val = (String) decodeValue(false);
            Reader reader = new StringReader(val);
            int readerLength = val.length();

            // When wrapped and stringLength is 40 the reader's limit becomes 20; with wrapResults
            // off the plain StringReader is returned with no cap at all.
            if (this.wrapResults) {
                if (!(reader instanceof LengthLimitedReader)) {
                    reader = new LengthLimitedReader(reader, readerLength, connection, errorFactory);
                }
                if (stringLength != -1) {
                    // The limit is set to half the requested length.
                    ((LengthLimitedReader) reader).limit = stringLength / 2;
                }
            }

            return reader;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public Reader getCharacterStream(int stringLength,
            BaseConnection connection, ErrorFactory errorFactory, boolean useTypeInfo) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            // Behaves as the three-argument overload.
            String val = (String) decodeValue(false);
            Reader reader = new StringReader(val);
            int readerLength = val.length();

            if (this.wrapResults) {
                if (!(reader instanceof LengthLimitedReader)) {
                    reader = new LengthLimitedReader(reader, readerLength, connection, errorFactory);
                }
                if (stringLength != -1) {
                    // The limit is set to half the requested length.
                    ((LengthLimitedReader) reader).limit = stringLength / 2;
                }
            }

            return reader;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public String getString() throws SQLException {
        if (super.isNull) {
            return null;
        }

        // With useDateTime set the offset is ignored and the stored, un-offset time is printed
        // through CalendarDateTime.toString; otherwise the offset-adjusted text is returned.
        if (useDateTime) {
            CalendarDateTime cdt = (CalendarDateTime) decodeValue(true);
            return cdt.toString();
        }

        return (String) decodeValue(false);
    }

    @Override
    public String getStringLimited(int maxLength,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            String stringValue = null;

            if (useDateTime) {
                CalendarDateTime cdt = (CalendarDateTime) decodeValue(true);
                stringValue = cdt.toString();
            }
            else {
                stringValue = (String) decodeValue(false);
            }

            // Return truncated value if maxLength is specified and the value is longer than maxLength.
            if ((maxLength != -1) && (stringValue.length() > maxLength)) {
                // Keeps the leading characters, so the offset suffix is lost first: at scale 7 the
                // text has 34 characters and maxLength 19 leaves just the date and the whole
                // seconds.
                stringValue = stringValue.substring(0, maxLength);
            }

            return stringValue;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public Date getDate(int jdbcType,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            CalendarDateTime cdt = (CalendarDateTime) decodeValue(true);
            // The deprecated year-since-1900 constructor builds the Date in the JVM default zone
            // from the un-offset fields.
            return new Date(cdt.getYearSince1900(), cdt.getMonth(), cdt.getDay());
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public Date getDateWithCalendar(int jdbcType,
            Calendar cal,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            Date nominalDate = getDate(jdbcType, errorFactory);
            return adjustDate(nominalDate, cal, false);
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public Time getTime(int jdbcType,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            CalendarDateTime cdt = (CalendarDateTime) decodeValue(true);
            // Only hour, minute and second are kept; the fraction carried by the decoded value is
            // dropped.
            return new Time(cdt.getHour(), cdt.getMinute(), cdt.getSecond());
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public Time getTimeWithCalendar(int jdbcType,
            Calendar cal,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            Time nominalTime = getTime(jdbcType, errorFactory);
            return adjustTime(nominalTime, cal, false);
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public CalendarDateTime getSqlDateTime() throws SQLException {
        return super.isNull ? null : (CalendarDateTime) decodeValue(true);
    }

    @Override
    public CalendarDateTime getSqlDateTimeLimited(int maxFractionalDigitsToReturn,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            // Returns the full decoded value, which never has the offset applied on this path.
            return (CalendarDateTime) decodeValue(true);
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public CalendarDateTime getTimestamp(int jdbcType,
            Calendar cal,
            ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            CalendarDateTime dateTime = (CalendarDateTime) decodeValue(true);
            // decodeValue(true) returns before any offset handling, so withCalendar receives the
            // stored fields as they are.
            return CalendarDateTime.withCalendar(dateTime, cal);
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int stringLength,
            BaseConnection connection, ErrorFactory errorFactory) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            // Streams the value's length bytes of the backing array, so the caller receives the
            // raw encoded bytes, offset included, rather than decoded text.
            InputStream stream = new ByteArrayInputStream(data, 0, length);
            int streamLength = length;

            if (this.wrapResults) {
                if (!(stream instanceof LengthLimitedInputStream)) {
                    stream = new LengthLimitedInputStream(stream, streamLength, connection, errorFactory);
                }
                if (stringLength != -1) {
                    ((LengthLimitedInputStream) stream).limit = stringLength;
                }
            }

            return stream;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int stringLength,
            BaseConnection connection, ErrorFactory errorFactory, boolean useTypeInfo) throws SQLException {
        if (super.isNull) {
            return null;
        }

        try {
            InputStream stream = new ByteArrayInputStream(data, 0, length);
            int streamLength = length;

            if (this.wrapResults) {
                if (!(stream instanceof LengthLimitedInputStream)) {
                    stream = new LengthLimitedInputStream(stream, streamLength, connection, errorFactory);
                }
                if (stringLength != -1) {
                    ((LengthLimitedInputStream) stream).limit = stringLength;
                }
            }

            return stream;
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    // Serialize
    @Override
    public void writeTo(ValueWriter w) throws SQLException {
        // Layout is an int length or -1 for NULL, then length bytes, an int scale and a boolean
        // flag; readFrom reads in this order, so the two must change together. A NULL writes only
        // the -1.
        if (super.isNull) {
            w.writeInt(-1);
        }

        else {
            w.writeInt(length);
            w.writeBytes(data, 0, length);
            w.writeInt(scale);
            w.writeBoolean(useDateTime);
        }
    }

    // DeSerialize
    @Override
    public void readFrom(ValueReader reader) throws SQLException {
        // Must match the order written by writeTo: length, bytes, scale, flag.
        int inputLength = reader.readInt();

        // If input value represents the NULL stream, then NULL the data value.
        if (inputLength == -1) {
            // For NULL only the flag changes; data, length, scale and useDateTime keep their old
            // values.
            super.isNull = true;
        }

        // ...otherwise copy the contents of the input stream into the data array.
        else {
            // Reallocate the data array only if it is missing or too small.
            if ((data == null) || (data.length < inputLength)) {
                // An array larger than inputLength is reused, so from here length, not
                // data.length, marks the value's end; an array shared through populate or copy is
                // overwritten in place.
                data = new byte[inputLength];
            }

            length = inputLength;

            reader.readBytes(data, 0, inputLength);
            scale = reader.readInt();
            useDateTime = reader.readBoolean();
            super.isNull = false;
        }

        // Any earlier cached value no longer matches the bytes, so it is dropped.
        super.hasCachedValue = false;
        super.cachedValue = null;
    }

    @Override
    public BaseData copy() throws SQLException {
        // Shares the byte array just as populate does; scale and the flag are copied even for a
        // NULL value, while data and length are left unset then.
        DateTimeOffsetData copy = new DateTimeOffsetData();
        copy.useDateTime = this.useDateTime;
        copy.scale = this.scale;

        if (!super.isNull) {
            copy.data = this.data;
            copy.length = this.length;
        }

        return copy;
    }

    // Calendar support

    /**
     * Decodes the value into a CalendarDateTime, or into a string carrying the time-zone offset
     * when asDateTime is false.
     */
    private final Object decodeValue(boolean asDateTime) {
        // Slot 0 is used below as the day count, slot 1 as the seconds within the day, and slot 2
        // as the fraction passed to CalendarDateTime.
        int serverTicks[] = new int[3];

        // Time part first, then three bytes holding the days.
        this.decodeTime(0, length - 5, serverTicks, scale, data);
        // For a 10-byte value the time spans bytes 0 to 4, the days bytes 5 to 7, and the offset
        // bytes 8 and 9.
        this.decodeDate(length - 5, 3, serverTicks, data);

        // Use a pure Gregorian calendar.
        ((GregorianCalendar) super.context.calendar).setGregorianChange(new java.util.Date(Long.MIN_VALUE));

        // Start at January of year 1 and add the decoded days and seconds.
        context.calendar.set(1, 0, serverTicks[0], 0, 0, serverTicks[1]);

        // The calendar must be lenient so overflowing fields roll over: day 32 of January reads
        // back as February 1, and 3661 seconds as 01:01:01. Setting the Gregorian change to the
        // earliest instant stops dates before 1582 from following Julian rules. This is the shared
        // context calendar, mutated in place, and the cast above fails for any calendar other than
        // GregorianCalendar.
        CalendarDateTime cdt = new CalendarDateTime(
                context.calendar.get(Calendar.YEAR),
                context.calendar.get(Calendar.MONTH),
                context.calendar.get(Calendar.DAY_OF_MONTH),
                context.calendar.get(Calendar.HOUR_OF_DAY),
                context.calendar.get(Calendar.MINUTE),
                context.calendar.get(Calendar.SECOND),
                serverTicks[2],
                null);

        // Returning here skips the offset entirely.
        if (asDateTime) {
            return cdt;
        }

        // Offset in minutes, held little-endian in the last two bytes.
        int offset = (data[length - 1] << 8) + (data[length - 2] & 0xff);

        // The high byte is sign-extended and the low byte masked, so bytes 0xC4 then 0xFF give
        // -256 + 196 = -60 minutes, printed as -01:00. A zero offset skips the formatting below,
        // and the text then has no offset suffix.
        if (offset != 0) // if not UTC
        {
            // A GMT calendar has no daylight-saving shifts, so adding the offset minutes moves the
            // time by exactly that amount.
            Calendar offsetCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            offsetCal.set(cdt.getYear(), cdt.getMonth(), cdt.getDay(), cdt.getHour(),
                    cdt.getMinute(), cdt.getSecond());
            // change the time according to the offset
            offsetCal.add(Calendar.MINUTE, offset);

            // MULTIPLIERS[scale] is 10 to the power of (9 - scale), so the division leaves exactly
            // scale digits: at scale 7, 123456700 nanoseconds become 1234567. Scale must lie from
            // 0 to 9.
            int divisor = MULTIPLIERS[scale];
            int fraction = cdt.getNanos();

            if (fraction != 0) {
                fraction = fraction / divisor;
            }

            int sign = ' ';
            if (offset < 0) {
                sign = '-';
            }
            else {
                sign = '+';
            }

            // Sized exactly: 20 characters for the date, time and dot, then scale fraction digits,
            // then space, sign, two hour digits, a colon and two minute digits. Scale 3 gives 30
            // characters, and at scale 0 the dot still appears.
            char dateTimeChars[] = new char[26 + 1 + scale];

            int index = 0;
            index = NumberFormatter.appendDigits(dateTimeChars, index, offsetCal.get(Calendar.YEAR), 4);
            dateTimeChars[index++] = '-';
            // Calendar.MONTH counts from zero, hence the + 1.
            index = NumberFormatter.appendDigits(dateTimeChars, index, offsetCal.get(Calendar.MONTH) + 1, 2);
            dateTimeChars[index++] = '-';
            index = NumberFormatter.appendDigits(dateTimeChars, index, offsetCal.get(Calendar.DAY_OF_MONTH), 2);
            dateTimeChars[index++] = ' ';
            index = NumberFormatter.appendDigits(dateTimeChars, index, offsetCal.get(Calendar.HOUR_OF_DAY), 2);
            dateTimeChars[index++] = ':';
            index = NumberFormatter.appendDigits(dateTimeChars, index, offsetCal.get(Calendar.MINUTE), 2);
            dateTimeChars[index++] = ':';
            index = NumberFormatter.appendDigits(dateTimeChars, index, offsetCal.get(Calendar.SECOND), 2);
            dateTimeChars[index++] = '.';
            index = NumberFormatter.appendDigits(dateTimeChars, index, fraction, scale);
            dateTimeChars[index++] = ' ';
            dateTimeChars[index++] = (char) sign;
            // An offset of -90 prints as -01:30, because the sign comes from the offset and both
            // parts from its absolute value.
            index = NumberFormatter.appendDigits(dateTimeChars, index, Math.abs(offset) / 60, 2);
            dateTimeChars[index++] = ':';
            index = NumberFormatter.appendDigits(dateTimeChars, index, (Math.abs(offset) % 60), 2);
            return new String(dateTimeChars);
        }
        else {
            return cdt.toString();
        }
    }
}
