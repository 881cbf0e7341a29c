/*
 * Reads a character large object that arrives as a 64-bit total length followed by size-prefixed
 * chunks, ending with a zero-size chunk. readData loads it into this object's PlpBuffer, which is
 * kept across rows and cleared for reuse. It adds the data either chunk by chunk or through a
 * Reader built from the collation. readValue either does the same or decodes the whole value into
 * a new character value. skipData steps over the chunks, and isLob reports the value as a large
 * object.
 */
package gartetec.jdbc.sqlserver;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.PlpBuffer;
import gartetec.jdbc.sqlserverbase.PlpCharValue;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

public class PlpCharLobValue extends PlpCharValue implements TdsWritable, StreamableValue {

    /**
     * Chooses between chunk copying and Reader decoding in readData, and decodes the text in
     * readValue.
     */
    final CharacterConverter collation;

    public PlpCharLobValue(final BaseConnection connection, final CharacterConverter collation) {
        // Passes the fixed type code 76 to the superclass.
        super(connection, 76);

        this.collation = collation;
    }

    @Override
    public void readData(final TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;
            resetBuffer();

            // We always have a 64-bit length. A length of -1 indicates null.
            final long dataLength = input.readLong();
            if (-1L == dataLength)
                isNull = true;
            else {
                isNull = false;

                // The buffer is allocated on the first non-null value, sized from bufferSize or
                // 2048 when that is -1, and is only cleared on later rows.
                if (null == buffer) {

                    // Figure what buffer size to request.
                    int maxLength;
                    if (bufferSize != -1)
                        maxLength = bufferSize;
                    else
                        maxLength = 2048;

                    buffer = new PlpBuffer(maxLength, connection.getErrorFactory());
                }
                else {
                    buffer.clear();
                }

                started = true;

                // With encoding type 1, each chunk is copied through a 16384-byte scratch buffer
                // borrowed from the session until a zero size ends the loop; canDecodeDirectly is
                // not consulted here.
                if (collation.getEncodingType() == 1) {
                    byte[] tempBuffer = context.tdsConnection.getWorkBuffer(16384);
                    for (int dataSize = input.readInt(); 0 != dataSize; dataSize = input.readInt())
                        buffer.addChunk(input, collation, dataSize, tempBuffer);
                }
                else {

                    // If it's some other coded character set we convert it on the fly to
                    // Unicode characters.
                    final InputStream codedCharBuffer = input.getInputStream((int) dataLength, true);
                    final Reader unicodeChars = collation.getReader(codedCharBuffer);

                    // Prepare the new value
                    buffer.addReader(unicodeChars);
                }
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    @Override
    public void skipData(final TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            // We always have a 64-bit length. A length of -1 indicates null.
            final long dataLength = input.readLong();
            // Even a discarded value must have every chunk and the zero-size terminator consumed,
            // so the next column is read from the right place.
            if (-1L != dataLength) {

                // Now read all the data chunks
                for (int dataSize = input.readInt(); 0 != dataSize; dataSize = input.readInt())
                    input.skip(dataSize);
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    @Override
    public BaseData readValue(final TdsWriterContext context, final int jdbcType) throws SQLException {

        // A request of 20 loads the value into this object and returns it; other requests leave
        // this object alone and return a new character value.
        if (20 == jdbcType) {
            readData(context);
            return this;
        }

        // Instead, we can grab the data here, and put it in this new value...
        try {
            final TdsReader input = context.reader;

            final BaseData returned = connection.dataFactory.createCharData();

            // We always have a 64-bit length. A length of -1 indicates null.
            final long dataLength = input.readLong();
            if (-1L == dataLength)
                returned.setNull();
            else {

                // Get the data from this buffer into the requested value.
                input.converter = collation;
                returned.setCharacterValue(input.readText((int) dataLength, true));
                input.converter = context.tdsConnection.converter;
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

    @Override
    public boolean isLob() {
        return true;
    }
}
