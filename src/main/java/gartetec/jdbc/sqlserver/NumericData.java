/*
 * Holds a numeric value as a sign byte followed by its unscaled magnitude, least significant byte
 * first, and converts it to and from BigDecimal and text. readData, readVariantData, copy and
 * setDecimal fill buffer and length. decimalValue rebuilds a BigDecimal using this column's scale,
 * and getString passes the magnitude to formatDecimal, which produces decimal digits without
 * BigInteger. byteCache, intBuffer and charBuffer are scratch arrays kept per instance and
 * overwritten on each call, so conversions on one instance must not overlap.
 */
package gartetec.jdbc.sqlserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.DecimalValue;
import gartetec.jdbc.sqlserverbase.ErrorFactory;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.ByteUtil;
import gartetec.sqlserverutil.DriverException;

/**
 * Numeric value stored as a sign byte (0 = negative, 1 = positive) followed by the
 * unscaled magnitude in little-endian byte order.
 */
public class NumericData extends DecimalValue implements TdsWritable
{
   final int precision;
   final int scale;
   /**
    * Scratch arrays indexed by magnitude length minus one; each is allocated once per length up to
    * 17 and is shared by getString and decimalValue.
    */
   byte[][] byteCache;
   /**
    * Room for up to six 24-bit words and 42 output characters in formatDecimal.
    */
   private int[] intBuffer;
   private char[] charBuffer;

   public NumericData(BaseConnection connection, int bufferCapacity, int precision, int scale)
   {
      super(connection, 159, bufferCapacity, precision, scale);
      this.precision = precision;
      this.scale = scale;
   }

   @Override
public BaseData copy() throws SQLException
   {
      NumericData copy = new NumericData(connection, buffer.length, precision, scale);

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
public void readData(TdsWriterContext ctx) throws SQLException
   {
      TdsReader reader = ctx.reader;
      try
      {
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
      // Consumes the value by reading it, so the buffer and the null flag are replaced just as
      // readData would replace them.
      readData(ctx);
   }

   public void readVariantData(TdsWriterContext ctx, int valueLength) throws SQLException
   {
      try
      {
         ctx.reader.readBytes(buffer, 0, valueLength);
         length = valueLength;
         isNull = false;
      }
      catch (DriverException ex)
      {
         throw connection.getErrorFactory().toSQLException(ex);
      }
   }

   @Override
public void setDecimal(BigDecimal value) throws SQLException
   {
      if (value == null)
      {
         // Only the flag is set; the buffer is kept for the next value.
         isNull = true;
      }
      else
      {
         isNull = false;
         // Zero and positive values both get sign byte 1.
         buffer[0] = (byte) ((value.signum() == -1) ? 0x00 : 0x01);
         BigDecimal positive = value.abs();
         // The unscaled magnitude uses the value's own scale: 1.25 gives 125, one byte 0x7D,
         // length 2. toByteArray may add a leading zero byte, so 200 becomes C8 00 after
         // reversing, length 3.
         byte[] ba = positive.movePointRight(positive.scale()).toBigInteger().toByteArray();
         ByteUtil.reverse(ba);
         // More than 16 magnitude bytes are rejected with error 7013, which carries the value's
         // text.
         if (ba.length > 16)
         {
            String[] args =
            { value.toString() };
            throw connection.getErrorFactory().createException(7013, args);
         }
         System.arraycopy(ba, 0, buffer, 1, ba.length);
         length = ba.length + 1;
      }
      // Clears the inherited text cache so the next string read reflects the new value.
      cachedText = null;
      textCached = false;
   }

   @Override
public void setObject(int type, Object value) throws SQLException
   {
      if (value == null)
      {
         // A null object only sets the flag; the buffer keeps its bytes.
         isNull = true;
      }
      else
      {
         // Non-null objects must be BigDecimal, because the cast throws ClassCastException for
         // anything else.
         setDecimal((BigDecimal) value);
         isNull = false;
      }
      cachedText = null;
      textCached = false;
   }

   @Override
public String getStringLimited(int maxSize, ErrorFactory errors) throws SQLException
   {
      if (isNull)
      {
         return null;
      }

      byte signum = buffer[0];

      int p = length - 1;
      // Copies the magnitude, without the sign byte, into a reusable array of exactly that size.
      byte[] unscaled = cachedBuffer(p);
      System.arraycopy(buffer, 1, unscaled, 0, p);

      return formatDecimal(unscaled, p, signum, scale);
   }

   @Override
protected BigDecimal decimalValue() throws SQLException
   {
      // Below 19 digits the magnitude fits a long. Bytes are shifted in from the top index down to
      // 1, so [1, 0x39, 0x30] at scale 2 gives 0x3039 = 12345, that is 123.45.
      if (precision < 19)
      {
         long unscaledValue = 0;
         for (int i = length - 1; i > 0; --i)
         {
            unscaledValue = (unscaledValue << 8) | (buffer[i] & 0xFF);
         }
         if (buffer[0] == 0)
         {
            unscaledValue = -unscaledValue;
         }
         return BigDecimal.valueOf(unscaledValue, scale);
      }
      else
      {
         // Larger values reverse the magnitude into big-endian order for BigInteger's
         // sign-magnitude constructor.
         int sign = (buffer[0] == 0) ? -1 : 1;
         int p = length - 1;
         byte[] ba = cachedBuffer(p);
         for (int i = 0; i < p; ++i)
         {
            ba[i] = buffer[p - i];
         }
         BigInteger unscaledValue = new BigInteger(sign, ba);
         return new BigDecimal(unscaledValue, scale);
      }
   }

   private final byte[] cachedBuffer(int length)
   {
      if (byteCache == null)
      {
         byteCache = new byte[17][];
      }
      // The length must be 1 to 17, since it indexes the 17-slot cache at length-1.
      byte[] ba = byteCache[length - 1];
      if (ba == null)
      {
         ba = new byte[length];
         byteCache[length - 1] = ba;
      }
      return ba;
   }

   final String formatDecimal(byte[] unscaled, int length, int sign, int scale)
   {
      int lastDigit;
      int target = 41;
      int digitChunk;
      int quotient;
      int wordCount = 0;
      int digitCount = 0;
      int source = 0;

      // Strips zero bytes from the high end but keeps at least one, so zero still formats as a
      // single word.
      lastDigit = length - 1;
      while (lastDigit != 0)
      {
         if (unscaled[lastDigit] != 0)
         {
            break;
         }
         --lastDigit;
         --length;
      }

      if (charBuffer == null)
      {
         charBuffer = new char[42];
      }

      if (intBuffer == null)
      {
         intBuffer = new int[6];
      }

      // Packs three bytes per int, lowest first, so intBuffer[0] is the least significant
      // base-2^24 word; 17 bytes need six words.
      while (length > 2)
      {
         digitChunk = (unscaled[source++] & 0xFF) | ((unscaled[source++] & 0xFF) << 8)
               | ((unscaled[source++] & 0xFF) << 16);

         intBuffer[wordCount++] = digitChunk; // [0..5]
         length -= 3;
      }

      if (length == 2)
      {
         digitChunk = (unscaled[source++] & 0xFF) | ((unscaled[source] & 0xFF) << 8);
         intBuffer[wordCount++] = digitChunk; // [0..5]
      }
      else if (length == 1)
      {
         intBuffer[wordCount++] = (unscaled[source] & 0xFF); // [0..5]
      }
      // wordCount now indexes the highest word.
      --wordCount;

      // Each pass divides the whole number by 100 from the top word down, carrying the remainder
      // times 2^24 into the next word; the final remainder gives two more digits. 99 * 2^24 + 2^24
      // - 1 = 1677721599 stays below 2^31, so the carry never overflows an int.
      do
      {
         lastDigit = 0;
         digitChunk = 0;
         for (int i = wordCount; i >= 0; i--)
         {
            digitChunk = intBuffer[i] + (lastDigit << 24);
            quotient = (digitChunk / 100);
            lastDigit = digitChunk - (quotient * 100);
            intBuffer[i] = quotient;
         }
         // The top word is dropped once it reaches zero, and the loop ends when no words remain.
         if (intBuffer[wordCount] == 0)
         {
            --wordCount;
         }

         ++digitCount;

         // Digits are written right to left from index 41, ones before tens, and the point goes in
         // as soon as scale digits have been written.
         charBuffer[target--] = BaseData.ONES_DIGITS[lastDigit];
         if (digitCount == scale)
         {
            charBuffer[target--] = '.';
         }

         ++digitCount;
         charBuffer[target--] = BaseData.TENS_DIGITS[lastDigit];

         if (digitCount == scale)
         {
            charBuffer[target--] = '.';
         }

      } while (wordCount >= 0);

      // Fewer digits than scale: pad with zeros, then write "0."; the value 5 at scale 3 gives
      // 0.005.
      if (scale > digitCount)
      {
         while (scale > digitCount)
         {
            ++digitCount;
            charBuffer[target--] = '0';
         }
         charBuffer[target--] = '.';
         charBuffer[target--] = '0';
      }
      else if (scale == digitCount)
      {
         // Exactly scale digits: the point is already in front, so a leading 0 is added; 5 at
         // scale 2 gives 0.05.
         charBuffer[target--] = '0';
      }
      else if (charBuffer[target + 1] == '0' && charBuffer[target + 2] != '.')
      {
         // Drops the leading zero of the top digit pair unless it stands before the point: 123 at
         // scale 0 yields 0123 and becomes 123, while 5 at scale 1 keeps 0.5.
         ++target;
      }

      // add minus sign
      if (sign == 0)
      {
         // Sign byte 0 marks a negative value.
         charBuffer[target--] = '-';
      }

      // The text ends at index 41 and starts just after the last character written.
      return new String(charBuffer, target + 1, 41 - target);
   }
}
