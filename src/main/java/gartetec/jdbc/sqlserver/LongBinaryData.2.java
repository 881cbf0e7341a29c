/*
 * Reads a long binary value sent in chunked form into a PlpStream kept on the instance, or skips
 * it. readValue reuses the existing stream unless a reset is pending while that stream is
 * unfinished. skipValue consumes the same bytes without storing them, and readNestedValue reads
 * either into this instance or into a fresh value from the session.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseValue;
import gartetec.jdbc.sqlserverbase.PlpBinaryValue;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.DriverException;
import gartetec.sqlserverutil.PlpStream;

public class LongBinaryData extends PlpBinaryValue implements TdsWritable, StreamableValue
{
   public LongBinaryData(BaseConnection connection)
   {
      super(connection, 75);
   }

   @Override
public void readValue(TdsWriterContext ctx) throws SQLException
   {
      try
      {
         TdsReader reader = ctx.reader;
         // An unfinished stream is dropped when a reset is pending, so a new one is created below
         // instead of being reset and reused.
         if (resetPending && stream != null && !stream.finished)
         {
            stream = null;
         }
         resetPending = false;
   
         short bh = reader.readShort();
         if (bh == 0)
         {
            isNull = true;
            /* a zero length marks a NULL value */
         }
         else
         {
            isNull = false;
            // A non-zero short is followed by that many bytes plus eight more, all skipped, before
            // the int chunk length.
            reader.skip(bh + 8);
            int chunkLength = reader.readInt();
            if (stream == null)
            {
               // A declared length of -1 falls back to an initial capacity of 2048.
               int capacity = (declaredLength == -1) ? 2048 : declaredLength;
               stream = new PlpStream(capacity);
            }
            else
            {
               stream.reset(2);
            }
            // Only the first chunk of chunkLength bytes is appended here, starting at position 0.
            stream.append(0L, reader, chunkLength);
         }
      }
      catch (DriverException ex)
      {
         throw connection.errorFactory().create(ex);
      }
   }

   @Override
public void skipValue(TdsWriterContext ctx) throws SQLException
   {
      try
      {
         TdsReader reader = ctx.reader;
         short bh = reader.readShort();
         if (bh == 0)
         {
            /* a zero length marks a NULL value; nothing follows */
         }
         else
         {
            reader.skip(bh + 8);
            // Skips the header bytes, then reads the chunk length and skips that many bytes.
            reader.skip(reader.readInt());
         }
      }
      catch (DriverException ex)
      {
         throw connection.errorFactory().create(ex);
      }
   }

   /**
    * This call is not supported on this type.
    */
   public void readWithLength(TdsWriterContext ctx, int iTDSLength) throws SQLException
   {
      throw new SQLException(
            "It is a development-time error to call 'readVariantData' on this BaseData object.",
            "HY000");
   }

   public BaseValue readNestedValue(TdsWriterContext ctx, int subType) throws SQLException
   {
      // Subtype 19 reads into this instance and returns it; other subtypes yield a separate value,
      // so this instance's stream is left untouched.
      if (subType == 19)
      {
         readValue(ctx);
         return this;
      }

      try
      {
         TdsReader reader = ctx.reader;
         BaseValue nested = connection.session.createValue();
         short bh = reader.readShort();
         if (bh == 0)
         {
            nested.setNull();
         }
         else
         {
            reader.skip(bh + 8);
            int chunkLength = reader.readInt();
            // The nested value holds the chunk as a stream read directly from the reader.
            nested.setValue(reader.readStream(chunkLength, false));
         }
         return nested;
      }
      catch (DriverException ex)
      {
         throw connection.errorFactory().create(ex);
      }
   }
}
