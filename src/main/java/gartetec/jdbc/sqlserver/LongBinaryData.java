/*
 * Reads a long binary column from the TDS input. Each value starts with a one-byte text-pointer length that is
 * zero for null; when it is non-zero, that many bytes plus eight more are skipped, and a four-byte
 * int then gives the payload size. readData loads the payload into a LongDataBuffer that stays on
 * the object and is reused across rows. readValue does the same, or hands the payload as a stream
 * to a fresh data object from the connection's factory. skipData consumes the value unread.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseLongData;
import gartetec.jdbc.sqlserverbase.LongDataBuffer;
import gartetec.jdbc.sqlserverbase.PlpBinaryValue;
import gartetec.sqlserverutil.DriverException;
import gartetec.sqlserverutil.PlpStream;

public class LongBinaryData extends BaseLongData implements TdsWritable, StreamableValue {

    public LongBinaryData(BaseConnection connection) {
        super(connection, 74);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            // clear runs on every read, null or not, before the new state is set.
            this.clear();
            int length = reader.readUnsignedByte();
            if (length == 0) {
                this.isNull = true;
            } else {
                this.isNull = false;
                // skip the length bytes and the 8 bytes that follow them
                reader.skip(8 + length);
                // This int is the payload size; for example, a length prefix of 16 skips 24 bytes
                // before it is read.
                int payloadLength = reader.readInt();
                if (this.longData == null) {
                    // A bufferSize of -1 selects the 2048 default. The buffer is created once and
                    // only reset on later rows.
                    int capacity = this.bufferSize == -1 ? 2048 : this.bufferSize;
                    this.longData = new LongDataBuffer(capacity, this.connection.getErrorFactory());
                } else {
                    this.longData.reset();
                }

                this.dataAvailable = true;
                // A 16384-byte work buffer is requested from the connection and lent to load as
                // scratch space.
                byte[] workBuffer = writerContext.tdsConnection.getWorkBuffer(16384);
                this.longData.load(reader, writerContext.tdsConnection.converter, payloadLength, workBuffer);
            }

        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }


    public BaseData readValue(TdsWriterContext context, int jdbcType) throws SQLException {
        // type 20 is read into this object itself
        if (jdbcType == 20) {
            this.readData(context);
            return this;
        } else {
            try {
                TdsReader reader = context.reader;
                // Other types get a new data object, so this object's own buffer is left
                // untouched.
                BaseData value = this.connection.dataFactory.createData();
                int length = reader.readUnsignedByte();
                if (length == 0) {
                    value.setNull();
                } else {
                    // Uses the same header layout as readData: skip the prefix bytes and the eight
                    // after them, then read the payload size.
                    reader.skip(8 + length);
                    int payloadLength = reader.readInt();
                    reader.converter = context.tdsConnection.converter;
                    // The payload is not loaded here but passed on as a stream over the reader,
                    // with the connection's encoding set on the reader first.
                    value.setValue(reader.getStream(payloadLength, false));
                }

                return value;
            } catch (DriverException e) {
                throw this.connection.getErrorFactory().toSQLException(e);
            }
        }
    }

    public void skipData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            int length = reader.readUnsignedByte();
            if (length != 0) {
                reader.skip(8 + length);
                // The payload size replaces length and is then skipped, so the reader ends just
                // after the value.
                length = reader.readInt();
                reader.skip(length);
            }

        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    public void readVariantData(TdsWriterContext context, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    /*
     * Reads a long binary value sent in chunked form into a PlpStream kept on the instance, or skips
     * it. readData reuses the existing stream unless a reset is pending while that stream is
     * unfinished. skipData consumes the same bytes without storing them, and readValue reads
     * either into this instance or into a fresh value from the connection's factory.
     */
    public static class BinaryData extends PlpBinaryValue implements TdsWritable, StreamableValue
    {
       public BinaryData(BaseConnection connection)
       {
          super(connection, 75);
       }

       @Override
    public void readData(TdsWriterContext ctx) throws SQLException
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
   
             short pointerLength = reader.readUnsignedByte();
             if (pointerLength == 0)
             {
                isNull = true;
                /* a zero length marks a NULL value */
             }
             else
             {
                isNull = false;
                // A non-zero pointer length is followed by that many bytes plus eight more, all skipped, before
                // the int chunk length.
                reader.skip(pointerLength + 8);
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
             throw connection.getErrorFactory().toSQLException(ex);
          }
       }

       @Override
    public void skipData(TdsWriterContext ctx) throws SQLException
       {
          try
          {
             TdsReader reader = ctx.reader;
             short pointerLength = reader.readUnsignedByte();
             if (pointerLength == 0)
             {
                /* a zero length marks a NULL value; nothing follows */
             }
             else
             {
                reader.skip(pointerLength + 8);
                // Skips the header bytes, then reads the chunk length and skips that many bytes.
                reader.skip(reader.readInt());
             }
          }
          catch (DriverException ex)
          {
             throw connection.getErrorFactory().toSQLException(ex);
          }
       }

       /**
        * This call is not supported on this type.
        */
       public void readVariantData(TdsWriterContext ctx, int length) throws SQLException
       {
          throw new SQLException(
                "It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
       }

       public BaseData readValue(TdsWriterContext ctx, int subType) throws SQLException
       {
          // Subtype 19 reads into this instance and returns it; other subtypes yield a separate value,
          // so this instance's stream is left untouched.
          if (subType == 19)
          {
             readData(ctx);
             return this;
          }

          try
          {
             TdsReader reader = ctx.reader;
             BaseData nested = connection.dataFactory.createData();
             short pointerLength = reader.readUnsignedByte();
             if (pointerLength == 0)
             {
                nested.setNull();
             }
             else
             {
                reader.skip(pointerLength + 8);
                int chunkLength = reader.readInt();
                // The nested value holds the chunk as a stream read directly from the reader.
                nested.setValue(reader.readStream(chunkLength, false));
             }
             return nested;
          }
          catch (DriverException ex)
          {
             throw connection.getErrorFactory().toSQLException(ex);
          }
       }
}
}
