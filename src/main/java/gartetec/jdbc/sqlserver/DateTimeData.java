/*
 * Holds a date or time value as the raw little-endian bytes read from the TDS stream, and turns
 * them into calendar and time values on demand. The read methods only copy bytes and set length
 * and isNull. decode folds those bytes into one number and splits it into days and fraction using
 * the per-scale tables. toCalendar and toSqlTime call decode each time, so their results always
 * reflect the latest read.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseDateTimeData;
import gartetec.jdbc.sqlserverbase.CalendarDateTime;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.DriverException;

public class DateTimeData extends BaseDateTimeData implements TdsWritable {

    /**
     * Quotient of the stored number by the divisor for the scale; set only by decode.
     */
    int days;

    /**
     * Remainder of that division, scaled by the multiplier for the scale; set only by decode.
     */
    int fraction;

    public DateTimeData(BaseConnection connection, int type, int scale, int length) {
      // The last superclass argument is true only when type is 161.
      super(connection, type, scale, length, (type == 161));
    }

    @Override
    public BaseData copy() throws SQLException {
        // The copy gets an array of the same capacity, but only the first length bytes are copied
        // into it.
        DateTimeData newDateTimeData = new DateTimeData(connection, type, scale, bytes.length);
        if (isNull) {
            newDateTimeData.isNull = true;
        }
        else {
            newDateTimeData.isNull = false;
            newDateTimeData.length = length;
            System.arraycopy(bytes, 0, newDateTimeData.bytes, 0, length);
        }
        return newDateTimeData;
    }

    @Override
    protected CalendarDateTime toCalendar(final Calendar targetCal) {
        decode();
        // Days and fraction are handed over against the base arguments 1970, 0, 1, 0, 0, and the
        // target calendar is passed through unchanged.
        return new CalendarDateTime(1970, 0, 1, 0, 0, days, fraction, targetCal);
    }

    @Override
    protected Time toSqlTime(final Calendar targetCal) {
        decode();
        CalendarDateTime calendar = new CalendarDateTime(1970, 0, 1, 0, 0, days, fraction, targetCal);
        // Only hours, minutes and seconds are kept; the fraction is dropped from the returned
        // Time.
        return new Time(calendar.getHour(), calendar.getMinute(), calendar.getSecond());
    }

    public void readData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            // The first byte is the value length; zero means null, and nothing more is read for
            // this column.
            final short valueLength = input.readUnsignedByte();
            if (0 != valueLength) {
                input.readBytes(bytes, 0, valueLength);
                length = valueLength;
                isNull = false;
            }
            else {
                isNull = true;
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    public void skipData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            final short valueLength = input.readUnsignedByte();
            if (0 != valueLength) {
                input.skip(valueLength);
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    /**
     * Variant data carries no length prefix here, so the caller supplies the byte count, and the
     * value is never null afterwards.
     */
    public void readVariantData(TdsWriterContext context, int valueLength) throws SQLException {
        try {
            final TdsReader input = context.reader;
            input.readBytes(bytes, 0, valueLength);
            length = valueLength;
            isNull = false;
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    /**
     * Decodes the stored little-endian bytes into whole units and a fraction scaled by the multiplier for the scale.
     */
    final void decode() {
        long asLong = 0;
        // Bytes are taken from the last to the first, so bytes {0x01, 0x02, 0x03} with length 3
        // give 0x030201, which is 197121.
        for (int i = length - 1; i >= 0; --i) {
            asLong = asLong * 256 + (0xff & bytes[i]);
        }
        int divisor = DIVISORS[scale];
        // Days is the quotient; fraction is the remainder times multipliers[scale], and both are
        // narrowed to int.
        days = (int) (asLong / divisor);
        fraction = (int) (asLong % divisor) * MULTIPLIERS[scale];
    }
}
