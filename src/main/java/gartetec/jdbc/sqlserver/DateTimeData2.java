/*
 * Holds one SQL Server date/time value as raw bytes and decodes it only when asked. readData,
 * readVariantData or copy fill buffer and length. getString and getObject then call decodeFields,
 * which splits the bytes into time ticks, a day count and a signed offset in minutes, and
 * toCalendarDateTime turns those parts into calendar fields. For type 167 the result is a
 * CalendarDateTime; otherwise formatText renders text and appends the offset when it is non-zero.
 * The decoded fields and the calendar are instance state overwritten on every decode, so decodes
 * on one instance must not overlap.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.CalendarDateTime;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.jdbc.sqlserverbase.ScaledValue;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.DigitWriter;
import gartetec.sqlserverutil.DriverException;

public class DateTimeData2 extends ScaledValue implements TdsWritable
{
   /**
    * Decoded parts, valid only after decodeFields: days counts from 1 for January 1 of year 1,
    * seconds and nanos split the time of day, and offsetMinutes is signed.
    */
   int days;
   int seconds;
   int nanos;
   int offsetMinutes;
   /**
    * Reused for every decode; its lenient field arithmetic normalises day and second counts that
    * overflow their fields.
    */
   private GregorianCalendar calendar;
   private static Date gregorianChange;
   /**
    * True only when the type code is 167; it makes getString and getObject use CalendarDateTime
    * instead of formatText.
    */
   private final boolean useCalendar;

   static
   {
      // never switch to Julian -- proleptic Gregorian calendar
      gregorianChange = new Date(Long.MIN_VALUE);
   }

   public DateTimeData2(BaseConnection connection, int type, int scale, int bufferCapacity)
   {
      super(connection, type, scale, bufferCapacity);
      calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      useCalendar = (type == 167);
   }

   @Override
public void readData(TdsWriterContext ctx) throws SQLException
   {
      try
      {
         TdsReader reader = ctx.reader;
         // A zero length prefix marks NULL, and the previous buffer contents and length are left
         // as they were.
         short dataLength = reader.readShort();
         if (dataLength != 0)
         {
            reader.readBytes(buffer, 0, dataLength);
            length = dataLength;
            isNull = false;
         }
         else
         {
            isNull = true;
         }
      }
      catch (DriverException ex)
      {
         throw connection.getErrorFactory().toSQLException(ex);
      }
   }

   @Override
public void skipData(TdsWriterContext ctx) throws SQLException
   {
      try
      {
         TdsReader reader = ctx.reader;
         // Consumes the same length-prefixed bytes as readData without touching the buffer or the
         // null flag.
         short dataLength = reader.readShort();
         if (dataLength != 0)
         {
            reader.skip(dataLength);
         }
      }
      catch (DriverException ex)
      {
         throw connection.getErrorFactory().toSQLException(ex);
      }
   }

   public void readVariantData(TdsWriterContext ctx, int dataLength) throws SQLException
   {
      try
      {
         // The caller has already read the length, so no prefix is consumed here.
         ctx.reader.readBytes(buffer, 0, dataLength);
         length = dataLength;
         isNull = false;
      }
      catch (DriverException ex)
      {
         throw connection.getErrorFactory().toSQLException(ex);
      }
   }

   @Override
public BaseData copy() throws SQLException
   {
      // The copy gets its own buffer of equal capacity, so later reads into either instance don't
      // affect the other.
      DateTimeData2 copy = new DateTimeData2(connection, type, scale, buffer.length);

      if (isNull)
      {
         copy.isNull = true;
      }
      else
      {
         copy.isNull = false;
         copy.length = length;
         System.arraycopy(buffer, 0, copy.buffer, 0, length);
      }

      return copy;
   }

   @Override
public String getString() throws SQLException
   {
      if (isNull)
      {
         return null;
      }
      return (useCalendar) ? toCalendarDateTime(null).toString() : formatText();
   }

   @Override
public String getStringLimited(int maxSize, ErrorFactory errors) throws SQLException
   {
      if (isNull)
      {
         return null;
      }

      try
      {
         String result;

         if (useCalendar)
         {
            result = toCalendarDateTime(null).toString();
         }
         else
         {
            result = formatText();
         }

         // A maxSize of -1 means no limit; a longer text is cut, not rejected.
         if (maxSize != -1 && result.length() > maxSize)
         {
            result = result.substring(0, maxSize);
         }
         return result;
      }
      catch (Exception ex)
      {
         if (ex instanceof SQLException)
         {
            throw (SQLException) ex;
         }
         else
         {
            // Any non-SQL failure while decoding or formatting is reported as error 6024.
            throw errors.createException(6024);
         }
      }
   }

   @Override
public Object getObject() throws SQLException
   {
      if (isNull)
      {
         return null;
      }
      return (useCalendar) ? toCalendarDateTime(null) : formatText();
   }

   /**
    * Merges a GregorianCalendar with a SqlServer datetime value.
    */
   @Override
protected CalendarDateTime toCalendarDateTime(Calendar cal) throws SQLException
   {
      decodeFields();
      // Set before every decode so that early dates follow Gregorian rules and not the Julian
      // calendar.
      calendar.setGregorianChange(gregorianChange);
      // Year 1, January, day-of-month days and second seconds rely on leniency to roll over: days
      // 32 and seconds 3661 give February 1, 01:01:01.
      calendar.set(1, 0, days, 0, 0, seconds);
      return new CalendarDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), nanos, cal);
   }

   final void decodeFields()
   {
      // time part: little-endian ticks in the bytes before the date
      long timeTicks = 0;
      // Time bytes occupy indices 0 to length-6, least significant first, so the loop starts at
      // the top byte.
      for (int i = length - 6; i >= 0; --i)
      {
         timeTicks = timeTicks * 256 + (buffer[i] & 0xFF);
      }

      // Ticks are split into whole seconds with BaseData.DIVISORS[scale], and the remainder is
      // scaled by MULTIPLIERS[scale] into nanos.
      int ticksPerSecond = BaseData.DIVISORS[scale];
      seconds = (int) (timeTicks / ticksPerSecond);
      nanos = ((int) (timeTicks % ticksPerSecond)) * BaseData.MULTIPLIERS[scale];

      // date part: three little-endian bytes before the offset
      int startOffset = length - 5;
      days = 0;
      for (int i = 2; i >= 0; --i)
      {
         days = (days << 8) + (buffer[i + startOffset] & 0xFF);
      }
      ++days; // because 0 = January 1 of year 1

      // Signed 16-bit little-endian: the high byte keeps its sign and the low byte is masked, so
      // bytes C4 FF give -256 + 196 = -60.
      offsetMinutes = (buffer[length - 1] << 8) + (buffer[length - 2] & 0xFF);
   }

   final String formatText() throws SQLException
   {
      CalendarDateTime cdt = toCalendarDateTime(null);

      // With an offset, the decoded time is moved into a GMT calendar and the offset is added, so
      // 10:00 with offsetMinutes 60 prints 11:00 +01:00.
      if (offsetMinutes != 0)
      {
         Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
         utc.set(cdt.getYear(), cdt.getMonth(), cdt.getDay(), cdt.getHour(), cdt.getMinute(),
               cdt.getSecond());
         utc.add(Calendar.MINUTE, offsetMinutes);

         // MULTIPLIERS[scale] is 10^(9 - scale), which turns nanos into a fraction with scale
         // digits; at scale 3, 123000000 nanos divided by 1000000 prints 123.
         int fractionDivisor = BaseData.MULTIPLIERS[scale];
         int fractionNumerator = cdt.getNanos();
         if (fractionNumerator != 0)
         {
            fractionNumerator /= fractionDivisor;
         }

         int sign = ' ';
         if (offsetMinutes < 0)
         {
            sign = '-';
         }
         else
         {
            sign = '+';
         }

         // 20 characters for the date, the time and the point, then scale fraction digits, then 7
         // for " +hh:mm"; scale 0 still writes the point.
         char[] buffer = new char[27 + scale];
         int p = 0;
         p = DigitWriter.writeDigits(buffer, p, utc.get(Calendar.YEAR), 4);
         buffer[p++] = '-';
         p = DigitWriter.writeDigits(buffer, p, utc.get(Calendar.MONTH) + 1, 2);
         buffer[p++] = '-';
         p = DigitWriter.writeDigits(buffer, p, utc.get(Calendar.DATE), 2);
         buffer[p++] = ' ';
         p = DigitWriter.writeDigits(buffer, p, utc.get(Calendar.HOUR_OF_DAY), 2);
         buffer[p++] = ':';
         p = DigitWriter.writeDigits(buffer, p, utc.get(Calendar.MINUTE), 2);
         buffer[p++] = ':';
         p = DigitWriter.writeDigits(buffer, p, utc.get(Calendar.SECOND), 2);
         buffer[p++] = '.';
         p = DigitWriter.writeDigits(buffer, p, fractionNumerator, scale);
         buffer[p++] = ' ';
         buffer[p++] = (char) sign;
         p = DigitWriter.writeDigits(buffer, p, Math.abs(offsetMinutes) / 60, 2);
         buffer[p++] = ':';
         DigitWriter.writeDigits(buffer, p, Math.abs(offsetMinutes) % 60, 2);

         return new String(buffer);
      }

      // A zero offset returns the CalendarDateTime text, which has no offset suffix.
      return cdt.toString();
   }
}
