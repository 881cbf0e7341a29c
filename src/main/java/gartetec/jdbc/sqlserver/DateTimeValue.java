/*
 * Holds a date-time value as raw bytes read from a TdsReader and converts it to calendar fields on
 * demand. The leading bytes hold a little-endian time count and the last three a little-endian day
 * count. decode splits these into seconds, a fraction scaled by the value's scale, and days.
 * toDateTime turns those into a CalendarDateTime with a purely Gregorian calendar counting from
 * year 1, and the string getters format that result.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.ScaledValue;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.jdbc.sqlserverbase.CalendarDateTime;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.sqlserverutil.DriverException;

public class DateTimeValue extends ScaledValue
    implements TdsWritable
{
  /**
   * Filled by decode; they reflect the current buffer only after decode has run on it.
   */
  int seconds, fraction, days;
  /**
   * One calendar per instance, reused and overwritten by every toDateTime call; in UTC, so no
   * daylight-saving gap moves a stored time.
   */
  private GregorianCalendar calendar =
      new GregorianCalendar(TimeZone.getTimeZone("UTC"));
  private static Date minDate =
                  new Date( Long.MIN_VALUE );

  public DateTimeValue(BaseConnection connection, int scale, int size)
  {
    super(connection, 166, scale, size);
  }

  public void readData(TdsWriterContext context)
    throws SQLException
  {
    try {
    TdsReader reader = context.reader;

    // A two-byte length prefix where 0 means null; otherwise that many bytes are copied into
    // buffer.
    short valueLength = reader.readShort();
    if (valueLength != 0)
    {
      reader.readBytes(buffer,0,valueLength);
      length = valueLength;
      isNull = false;
    }
    else
      isNull = true;
     } catch (DriverException de){throw connection.getErrorFactory().toSQLException(de);}
  }

  public void skipData(TdsWriterContext context)
    throws SQLException
  {
    try {
    TdsReader reader = context.reader;

    short valueLength = reader.readShort();
    if (valueLength != 0)
      reader.skip(valueLength);
    } catch (DriverException de){throw connection.getErrorFactory().toSQLException(de);}
  }

  /**
   * For callers that supply the length; the value is always marked non-null.
   */
  public void readVariantData(TdsWriterContext context, int currentLength)
    throws SQLException
  {
    try {
      context.reader.readBytes(buffer,0,currentLength);
      length = currentLength;
      isNull = false;
    } catch (DriverException de){throw connection.getErrorFactory().toSQLException(de);}
  }

  @Override
  public BaseData copy()
    throws SQLException
  {
    // The copy gets a buffer of the same size, and only the used length is copied into it.
    DateTimeValue clone =
        new DateTimeValue(connection, scale, buffer.length);

    if (isNull)
      clone.isNull = true;
    else
    {
      clone.isNull = false;
      clone.length = length;
      System.arraycopy(buffer,
                       0,
                       clone.buffer,
                       0,
                       length);
    }

    return clone;
  }

  @Override
  public java.lang.String getStringLimited(int maxLen, ErrorFactory errFactory)
    throws SQLException
  {
    if (isNull)
      return null;

    try
      {
	String text = toDateTime(null).format(scale);

	// maxLen -1 means no limit; e.g. with maxLen 10 a longer string keeps only its first 10
	// characters.
	if (maxLen != -1 && (text.length() > maxLen))
	  return text.substring(0, maxLen);
	else
	  return text;
      }
    catch (Exception e)
      {
	// SQLExceptions pass through unchanged; any other failure becomes error 6024 from the caller's
	// ErrorFactory.
	if (e instanceof SQLException)
	  {
	    throw (SQLException)e;
	  }
	throw errFactory.createException(6024);
      }
  }

  @Override
  public String getString()
    throws SQLException
  {
    return isNull ? null : toDateTime(null).toString();
  }

  @Override
  protected CalendarDateTime toDateTime(Calendar defaultCalendar)
    throws SQLException
  {
    decode();
    // Setting the Gregorian change to the earliest Date makes the calendar Gregorian for every
    // date, so day counts are not shifted by a Julian cutover.
    calendar.setGregorianChange(minDate);
    // Year 1, month index 0 (January), day-of-month days and seconds past midnight; the lenient
    // calendar rolls any overflow into later fields. E.g. days 32 and seconds 3661 give February 1
    // of year 1 at 01:01:01.
    calendar.set(1, 0, days, 0, 0, seconds);

    return new CalendarDateTime(calendar.get(Calendar.YEAR),
			  calendar.get(Calendar.MONTH),
			  calendar.get(Calendar.DAY_OF_MONTH),
			  calendar.get(Calendar.HOUR_OF_DAY),
			  calendar.get(Calendar.MINUTE),
			  calendar.get(Calendar.SECOND),
			  fraction,
			  defaultCalendar);
  }

  final void decode()
  {
    long timeTicks = 0;
    // Bytes 0 to length - 4 form the time count, least significant first; the loop starts at the
    // highest index so that byte ends up most significant. E.g. bytes 0x10 0x27 0x00 give 0x2710,
    // that is 10000.
    for (int idx = length - 4; idx >= 0; idx--)
      timeTicks = (timeTicks * 256) +
          (buffer[idx] & 0xFF);

    // The count is split into whole seconds and a remainder, which the MULTIPLIERS entry scales
    // into the fraction; both tables are indexed by scale.
    int divisor = DIVISORS[scale];
    seconds = (int)(timeTicks / divisor);
    fraction = ((int)(timeTicks % divisor)) * MULTIPLIERS[scale];

    // The last three bytes are the day count, also least significant first.
    int offset = length - 3;
    days = 0;
    for (int idx = 2; idx >= 0; idx--)
      days = (days * 256) +
        (buffer[offset + idx] & 0xFF);

    // Adds one because day-of-month starts at 1: a stored 0 means January 1 of year 1.
    days++;
  }
}
