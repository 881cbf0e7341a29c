/*
 * Reads a long value from the TDS input whose header is an eight-byte length, with -1 meaning
 * null. readData decodes the payload into chars through a Reader from the connection's encoding
 * and stores them in a LongDataBuffer that stays on the object and is reused. readValue does the
 * same for type 20, or otherwise wraps the payload as a stream in a fresh data object from the
 * connection's factory. skipData walks the payload as int-prefixed chunks that end at a zero
 * length. The caller chooses the type code at construction.
 */
package gartetec.jdbc.sqlserver;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.jdbc.sqlserverbase.BaseLongData;
import gartetec.jdbc.sqlserverbase.LongDataBuffer;
import gartetec.sqlserverutil.DriverException;

public class LongStreamData extends BaseLongData implements TdsWritable, StreamableValue {

    public LongStreamData(BaseConnection connection, int type) {
        super(connection, type);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            this.clear();
            // Any value other than -1, zero included, is treated as present.
            long length = reader.readLong();
            if (length == -1L) {
                this.isNull = true;
            } else {
                this.isNull = false;
                if (this.longData == null) {
                    // A bufferSize of -1 selects the 2048 default; later rows reset the existing
                    // buffer instead of allocating a new one.
                    int capacity = this.bufferSize == -1 ? 2048 : this.bufferSize;
                    this.longData = new LongDataBuffer(capacity, this.connection.getErrorFactory());
                } else {
                    this.longData.reset();
                }

                this.dataAvailable = true;
                // The bytes are turned into chars by the connection encoding's Reader before
                // loadReader stores them, so the buffer holds decoded text rather than raw bytes.
                InputStream payload = reader.getInputStream((int)length, true);
                Reader toUtf16 = writerContext.tdsConnection.converter.getReader(payload);
                this.longData.loadReader(toUtf16);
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
                // Other types get a new data object from the factory, leaving this object's buffer
                // as it was.
                BaseData value = this.connection.dataFactory.createData();
                long length = reader.readLong();
                if (length == -1L) {
                    value.setNull();
                } else {
                    reader.converter = context.tdsConnection.converter;
                    // The payload is not read here; it is passed on as a stream over the reader,
                    // with the connection's encoding set first.
                    value.setValue(reader.getStream((int)length, true));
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
            // The eight-byte total is read only to test for null; the chunk headers alone decide
            // how much is skipped.
            if (reader.readLong() != -1L) {
                int length = reader.readInt();

                // chunks follow until a zero length
                while(length != 0) {
                    // Example: chunks of 100 and 20 bytes are handled as read 100, skip, read 20,
                    // skip, then a read of 0 stops the loop.
                    reader.skip(length);
                    length = reader.readInt();
                }
            }

        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    public void readVariantData(TdsWriterContext context, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
