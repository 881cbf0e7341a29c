/*
 * Holds a value sent as a signed two-byte byte count followed by that many raw bytes, with zero
 * meaning null; the bytes are kept undecoded in the inherited data array. readData checks the
 * count against the array before filling it. skipData consumes the same layout unread. copy
 * returns an independent instance on the same connection. readVariantData is not supported and
 * always throws.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.sqlserverutil.DriverException;

public class ShortCharData extends TdsBinaryData implements TdsWritable {

    public ShortCharData(BaseConnection connection) {
        super(connection, 165);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            short length = reader.readShort();
            if (length != 0) {
                // A count below zero or above the array's size is refused before reading; with a
                // 512-byte array, a count of 600 fails here and nothing is copied.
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
            // Reads the same prefix as readData so the reader stays aligned with the next column;
            // a zero count skips no payload.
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
        ShortCharData result = new ShortCharData(this.connection);
        // A null source copies only the flag; otherwise the first dataLength bytes are copied into
        // the new instance's own array.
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
