/*
 * Reads one collated character column from the TDS reader held by the writer context, either into
 * this object's PlpBuffer or into a fresh character value. Each value starts with a one-byte
 * header size, where zero marks null; otherwise that many bytes plus eight more are skipped, and a
 * four-byte data length follows. readData fills the buffer, which is kept across rows and only
 * cleared between them. readValue decodes the text straight into a new value, and skipData
 * consumes the same layout without storing it. All three must advance the reader by exactly the
 * same amount, or the next column would be read from the wrong place.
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

public class PlpCollatedCharValue extends PlpCharValue implements TdsWritable, StreamableValue {
    /**
     * Decides how the raw bytes become characters in readData, and is set on the reader for the
     * single readText call in readValue.
     */
    final CharacterConverter collation;

    /**
     * Passes the fixed type code 73 to the superclass; the collation comes from the caller and is
     * never replaced.
     */
    public PlpCollatedCharValue(final BaseConnection connection, final CharacterConverter collation) {
        super(connection, 73);

        this.collation = collation;
    }

    @Override
    public void readData(final TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;
            resetBuffer();

            // A length of 0 indicates null.
            final short firstSize = input.readUnsignedByte();
            if (0 == firstSize) {
                isNull = true;
            }
            else {
                isNull = false;

                // Skip the header, then get the size of the data
                input.skip(firstSize + 8);
                int dataSize = input.readInt();

                // The buffer is created once, on the first non-null value, and later rows clear
                // and refill it instead of allocating a new one.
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

                    buffer = new PlpBuffer(maxLength, connection.getErrorFactory());
                }
                else {
                    buffer.clear();
                }

                // Marks the buffer as in use before any data is added to it, and only for non-null
                // values.
                started = true;

                // With encoding type 1, or a converter that can decode directly, the bytes are
                // added as one chunk through a 16384-byte scratch buffer borrowed from the
                // session; any other collation goes through a Reader.
                if ((collation.getEncodingType() == 1) || collation.canDecodeDirectly()) {
                    byte[] tempBuffer = context.tdsConnection.getWorkBuffer(16384);
                    buffer.addChunk(input, collation, dataSize, tempBuffer);
                }
                else {

                    // If it's some other coded character set we convert it on the fly to
                    // Unicode characters.
                    final InputStream codedCharBuffer = input.getInputStream(dataSize, false);

                    // The buffer takes the Reader itself, so decoding happens as the buffer reads
                    // from it, not in this method.
                    final Reader unicodeChars = collation.getReader(codedCharBuffer);

                    // Prepare the new value
                    buffer.addReader(unicodeChars);
                }
            }
        }
        catch (final DriverException e) {
            // Driver-level read failures reach callers only as an SQLException built by the
            // connection's error factory.
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    @Override
    public BaseData readValue(final TdsWriterContext context, final int jdbcType) throws SQLException {

        // A request of 20 loads the value into this object and returns it; any other request
        // builds a separate character value and leaves this object's buffer untouched.
        if (20 == jdbcType) {
            readData(context);
            return this;
        }

        // Instead, we can grab the data here, and put it in this new value...
        try {
            final TdsReader input = context.reader;

            final BaseData returned = connection.dataFactory.createCharData();

            final short firstSize = input.readUnsignedByte();
            if (0 == firstSize) {
                returned.setNull();
            }
            else {
                input.skip(firstSize + 8);
                int dataSize = input.readInt();
                // The reader decodes with this column's collation for this one read and is then
                // set back to the session converter, so columns read later are decoded as before.
                input.converter = collation;
                returned.setCharacterValue(input.readText(dataSize, false));
                input.converter = context.tdsConnection.converter;
            }
            return returned;
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    @Override
    public void skipData(final TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            final short firstSize = input.readUnsignedByte();
            // A null value has no header or length to skip; a non-null one skips the header, reads
            // the length, then skips exactly that many data bytes.
            if (0 != firstSize) {

                // Skip the header, then get the size of the data
                input.skip(firstSize + 8);

                int dataSize = input.readInt();
                input.skip(dataSize);
            }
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
