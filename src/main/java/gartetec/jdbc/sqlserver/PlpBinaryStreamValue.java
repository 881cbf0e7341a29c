/*
 * Reads a binary value sent as a 64-bit total length followed by length-prefixed chunks, ending
 * with a zero-length chunk. readData writes the chunks into a ByteChunkBuffer, which is kept and
 * reset between rows unless it was started and is not reusable. readValue either does the same or
 * hands a stream over the data to a new binary value. skipData walks the same chunks without
 * storing them. When the total marks null, no chunks follow, and nothing more is consumed.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.PlpBinaryValue;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.ByteChunkBuffer;
import gartetec.sqlserverutil.DriverException;

public class PlpBinaryStreamValue extends PlpBinaryValue implements TdsWritable, StreamableValue {

    public PlpBinaryStreamValue(final BaseConnection connection, final int type) {
        super(connection, type);
    }

    public void readData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            // Drop a previously used buffer that may not be reused.
            if (started && (null != buffer) && !buffer.reusable) {
                buffer = null;
            }
            // started is cleared on every call, before the null check.
            started = false;

            // We always have a 64-bit length. A length of -1 indicates null.
            final long dataLength = input.readLong();
            if (-1L == dataLength) {
                isNull = true;
            }
            else {
                isNull = false;

                // Now read all the data chunks
                if (null == buffer) {

                    // Figure what buffer size to request.
                    int maxLength;
                    // A bufferSize of -1 means none was set, so 2048 is requested instead.
                    if (bufferSize != -1) {
                        maxLength = bufferSize;
                    }
                    else {
                        maxLength = 2048;
                    }

                    buffer = new ByteChunkBuffer(maxLength);
                }
                else {
                    // An existing buffer is reset with argument 2 rather than reallocated.
                    buffer.reset(2);
                }

                long requestedPosition = 0;
                // Each chunk starts with a four-byte size and is written at the running position,
                // and a size of 0 ends the loop; chunks of 100 and 50 bytes are written at
                // positions 0 and then 100, if write reports the full amount each time.
                for (int dataSize = input.readInt(); 0 != dataSize; dataSize = input.readInt()) {
                    final int amountRead = buffer.write(requestedPosition, input, dataSize);
                    // The position advances by the amount write reports, not by dataSize.
                    requestedPosition += amountRead;
                }
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    public void skipData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            // We always have a 64-bit length. A length of -1 indicates null.
            final long dataLength = input.readLong();
            // The chunk loop runs even when discarding, because every chunk and the zero-size
            // terminator must be consumed before the next column.
            if (-1L != dataLength) {

                // Now read all the data chunks
                for (int dataSize = input.readInt(); 0 != dataSize; dataSize = input.readInt()) {
                    input.skip(dataSize);
                }
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    public BaseData readValue(final TdsWriterContext context, final int jdbcType) throws SQLException {

        // A request of 19 loads the value into this object; any other request builds a new binary
        // value from the connection's factory.
        if (19 == jdbcType) {
            readData(context);
            return this;
        }

        // Instead, we can grab the data here, and put it in this new value...
        try {
            final TdsReader input = context.reader;

            final BaseData returned = connection.dataFactory.createBinaryData();

            // We always have a 64-bit length. A length of -1 indicates null.
            final long dataLength = input.readLong();
            if (-1L == dataLength) {
                returned.setNull();
            }
            else {
                // Get the data from this buffer into the requested value.
                returned.setBinaryStream(input.getInputStream((int) dataLength, true));
            }
            return returned;
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    public void readVariantData(TdsWriterContext context, int length) throws SQLException {
        // This value is never filled from variant data, so the call always fails with SQLState
        // HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
