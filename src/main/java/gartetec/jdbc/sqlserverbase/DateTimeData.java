/*
 * Keeps a SQL Server DATETIME as its raw encoded bytes and converts them to JDBC date, time,
 * timestamp and string values through the base-class helpers toDateTime, toDate, toTime and
 * toTimestamp. The setters and populate store the byte array by reference, while readFrom fills a
 * buffer it may reuse. writeTo and readFrom exchange an int length, -1 for NULL, followed by that
 * many bytes. Throughout, the array's own size is treated as the value's size.
 */
package gartetec.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import gartetec.sqlserverutil.BinarySink;

/**
 * Holds the value of the SQL Server DATETIME type in its encoded byte form.
 */
public class DateTimeData extends BaseData {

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
     * Fixes the type code to 103; populate puts the same code back after copying.
     */
    public DateTimeData() {
        super.type = 103;
    }

    /**
     * Enables or disables wrapping of results inside LengthLimitedInputStream or LengthLimitedReader
     * object.
     * 
     * @param enable whether results are wrapped
     */
    @Override
    public void setWrapResults(boolean enable) {
        wrapResults = enable;
    }

    // Populate from another value

    @Override
    public void populate(BaseData value) throws SQLException {
        super.populate(value);

        if (!isNull) {
            if (!(value instanceof DateTimeData)) {
                throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
            }

            // Shares the source's array rather than copying it, so an in-place readFrom on either
            // object changes both.
            data = ((DateTimeData) value).data;
        }

        // Set after super.populate so the type code stays this class's own, whatever the base
        // assigned.
        super.type = 103;
    }

    // Get and set items of DateTimeData

    @Override
    protected void checkNullValue() throws SQLException {
        // cachedValue[0] must hold a byte array or null; null marks SQL NULL.
        byte[] value = (byte[]) cachedValue[0];

        if (value == null) {
            isNull = true;
        }
        else {
            isNull = false;
        }

        data = value;
    }

    @Override
    public void setNullValue(int type) throws SQLException {
        // Rejects codes that isValidType refuses before any state changes, so a failed call leaves
        // the value intact.
        if (!isValidType(type)) {
            throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
        }

        isNull = true;
        super.type = type;

        data = null;

        hasCachedValue = false;
        cachedValue = null;
    }

    @Override
    public void clear() {
        isNull = true;
        data = null;

        hasCachedValue = false;
        cachedValue = null;
    }

    /**
     * Sets the BaseData object value using retained byte array reference (not copy).
     */
    @Override
    public void setBytes(byte[] value, int type) throws SQLException {
        // No separate length is kept, so the array must be exactly the encoded value; writeTo and
        // the stream getters use its full size.
        super.type = type;
        hasCachedValue = false;
        cachedValue = null;

        if (value == null) {
            isNull = true;
            data = null;
        }
        else {
            isNull = false;
            data = value;
        }
    }

    @Override
    public void setObject(int type, Object value) throws SQLException {
        super.type = type;
        hasCachedValue = false;
        cachedValue = null;

        if (value == null) {
            isNull = true;
            data = null;
        }
        else {
            isNull = false;
            // value must be a byte array; any other non-null object makes this cast throw
            // ClassCastException.
            data = (byte[]) value;
        }
    }

    @Override
    public Object getObject() throws SQLException {
        if (isNull) {
            return null;
        }

        // Decoding is left entirely to the base helper toDateTime.
        return toDateTime(data);
    }

    @Override
    public byte[] getBytes() throws SQLException {
        // Returns the stored array itself, not a copy, so changes made by the caller reach this
        // value; a NULL value gives null.
        return isNull ? null : data;
    }

    @Override
    public byte[] getBytesLimited(int maxLength, BinarySink sink, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            byte[] bytes = data;

            // Return truncated value if maxLength is specified and the value is longer than maxLength.
            if ((maxLength != -1) && (bytes.length > maxLength)) {
                // With maxLength 3 and an 8-byte value only bytes 0 to 2 are copied out; the
                // stored array is unchanged.
                byte[] truncatedValue = new byte[maxLength];
                System.arraycopy(bytes, 0, truncatedValue, 0, maxLength);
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
    public String getString() throws SQLException {
        return isNull ? null : toDateTime(data).toString();
    }

    @Override
    public String getStringLimited(int maxLength, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            String stringValue = toDateTime(data).toString();

            // Return truncated value if maxLength is specified and the value is longer than maxLength.
            if ((maxLength != -1) && (stringValue.length() > maxLength)) {
                // Keeps the leading maxLength characters, so the end of the text is cut first.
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

    @SuppressWarnings("deprecation")
    @Override
    public Date getDate(int jdbcType, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            CalendarDateTime cdt = toDateTime(data);
            // The deprecated year-since-1900 constructor builds the Date in the JVM default zone.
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
    public Date getDateWithCalendar(int jdbcType, Calendar cal, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            // Passes the raw bytes and the caller's calendar straight to toDate instead of
            // adjusting the result of getDate.
            return toDate(cal, data);
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Time getTime(int jdbcType, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            CalendarDateTime cdt = toDateTime(data);
            // Only hour, minute and second are kept; any fraction in the decoded value is dropped.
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
    public Time getTimeWithCalendar(int jdbcType, Calendar cal, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            return toTime(cal, data);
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
        return isNull ? null : toDateTime(data);
    }

    @Override
    public CalendarDateTime getSqlDateTimeLimited(int maxFractionalDigitsToReturn, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            return toDateTime(data);
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public CalendarDateTime getTimestamp(int jdbcType, Calendar cal, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            // The caller's calendar goes to toTimestamp together with the raw bytes.
            return toTimestamp(cal, data);
        }
        catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errorFactory.createException(6024);
        }
    }

    @Override
    public InputStream getBinaryStream(int stringLength, BaseConnection connection, ErrorFactory errorFactory) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            // Streams the raw encoded bytes, not a decoded text form.
            InputStream stream = new ByteArrayInputStream(data);
            int streamLength = data.length;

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
    public InputStream getBinaryStream(int stringLength, BaseConnection connection, ErrorFactory errorFactory, boolean useTypeInfo) throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            InputStream stream = new ByteArrayInputStream(data);
            int streamLength = data.length;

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
        if (isNull) {
            w.writeInt(-1);
        }
        else {
            // data.length is the value size here; readFrom keeps that true by reallocating on any
            // change of size.
            w.writeInt(data.length);
            w.writeBytes(data, 0, data.length);
        }
    }

    // DeSerialize

    @Override
    public void readFrom(ValueReader reader) throws SQLException {
        // Must match writeTo: an int length, then that many bytes.
        int inputLength = reader.readInt();

        // If input value represents the NULL stream, then NULL the data value.
        if (inputLength == -1) {
            // For NULL only the flag changes; the old array is kept.
            isNull = true;
        }

        // ...otherwise copy the contents of the input stream into the data array.
        else {
            // Reallocate the data array only if it is missing or of another size.
            if ((data == null) || (data.length != inputLength)) {
                // Reallocating on any difference, not only when the array is too small, keeps
                // data.length equal to the value size for writeTo and getBytes. An array of equal
                // size is overwritten in place, including one shared through populate or setBytes.
                data = new byte[inputLength];
            }

            reader.readBytes(data, 0, inputLength);
            isNull = false;
        }

        // Any earlier cached value no longer matches the bytes, so it is dropped.
        hasCachedValue = false;
        cachedValue = null;
    }
}
