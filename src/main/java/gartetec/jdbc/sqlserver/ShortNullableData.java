/*
 * Holds a raw byte value read as a signed two-byte length followed by that many bytes, where a
 * length of zero stands for null. readData checks the length against the inherited data array and
 * then fills it, setting dataLength and isNull. skipData consumes the same layout unread. copy
 * returns an independent instance on the same connection. readVariantData is not supported and
 * always throws.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.sqlserverutil.DriverException;

public class ShortNullableData extends TdsRawBytesData implements TdsWritable {

    public ShortNullableData(BaseConnection connection) {
        super(connection, 66);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        TdsReader reader = writerContext.reader;

        try {
            short length = reader.readShort();
            if (length != 0) {
                // A negative length, or one longer than the data array, is refused before any
                // bytes are read; with a 16-byte array, a length of 20 fails here.
                if (length < 0 || length > this.data.length) {
                    throw new SQLException("Invalid data length received from server: " + length, "HY000");
                }
                reader.readBytes(this.data, 0, length);
                this.dataLength = length;
                this.isNull = false;
            } else {
                this.isNull = true;
            }

        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    public void skipData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            // The prefix must always be consumed, and the payload only when it is non-zero, so the
            // next column starts at the right byte.
            short length = reader.readShort();
            if (length != 0) {
                reader.skip(length);
            }
        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    @Override
    public BaseData copy() throws SQLException {
        ShortNullableData result = new ShortNullableData(this.connection);
        // A null source copies only the flag; otherwise dataLength and that many bytes are copied.
        if (this.isNull) {
            result.isNull = true;
        } else {
            result.isNull = false;
            result.dataLength = this.dataLength;
            System.arraycopy(this.data, 0, result.data, 0, this.dataLength);
        }

        return result;
    }

    public void readVariantData(TdsWriterContext context, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
