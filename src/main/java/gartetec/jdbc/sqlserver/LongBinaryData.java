/*
 * Reads a long binary column from the TDS input. Each value starts with a two-byte length that is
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
import gartetec.sqlserverutil.DriverException;

public class LongBinaryData extends BaseLongData implements TdsWritable, TdsValueReader {

    public LongBinaryData(BaseConnection connection) {
        super(connection, 74);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader buffer = writerContext.input;
            // clear runs on every read, null or not, before the new state is set.
            this.clear();
            int length = buffer.readShort();
            if (length == 0) {
                this.nullFlag = true;
            } else {
                this.nullFlag = false;
                // skip the length bytes and the 8 bytes that follow them
                buffer.skip(8 + length);
                // This int is the payload size; for example, a length prefix of 16 skips 24 bytes
                // before it is read.
                int hunkLength = buffer.readInt();
                if (this.longData == null) {
                    // A bufferSize of -1 selects the 2048 default. The buffer is created once and
                    // only reset on later rows.
                    int tmpSize = this.bufferSize == -1 ? 2048 : this.bufferSize;
                    this.longData = new LongDataBuffer(tmpSize, this.connection.getExceptions());
                } else {
                    this.longData.reset();
                }

                this.dataAvailable = true;
                // A 16384-byte work buffer is requested from the connection and lent to load as
                // scratch space.
                byte[] byteArray = writerContext.tdsConnection.getWorkBuffer(16384);
                this.longData.load(buffer, writerContext.tdsConnection.encoding, hunkLength, byteArray);
            }

        } catch (DriverException e) {
            throw this.connection.getExceptions().getException(e);
        }
    }


    public BaseData readValue(TdsWriterContext context, int jdbcType) throws SQLException {
        // type 20 is read into this object itself
        if (jdbcType == 20) {
            this.readData(context);
            return this;
        } else {
            try {
                TdsReader buffer = context.input;
                // Other types get a new data object, so this object's own buffer is left
                // untouched.
                BaseData tmpData = this.connection.dataFactory.createData();
                int length = buffer.readShort();
                if (length == 0) {
                    tmpData.setNull();
                } else {
                    // Uses the same header layout as readData: skip the prefix bytes and the eight
                    // after them, then read the payload size.
                    buffer.skip(8 + length);
                    int hunkLength = buffer.readInt();
                    buffer.encoding = context.tdsConnection.encoding;
                    // The payload is not loaded here but passed on as a stream over the reader,
                    // with the connection's encoding set on the reader first.
                    tmpData.setValue(buffer.getStream(hunkLength, false));
                }

                return tmpData;
            } catch (DriverException e) {
                throw this.connection.getExceptions().getException(e);
            }
        }
    }

    public void skipData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader buffer = writerContext.input;
            int length = buffer.readShort();
            if (length != 0) {
                buffer.skip(8 + length);
                // The payload size replaces length and is then skipped, so the reader ends just
                // after the value.
                length = buffer.readInt();
                buffer.skip(length);
            }

        } catch (DriverException e) {
            throw this.connection.getExceptions().getException(e);
        }
    }

    public void readVariantData(TdsWriterContext context, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
