/*
 * Holds one binary column value read from the TDS input as a signed two-byte length followed by
 * that many bytes, where a length of zero means null. readData fills the inherited data array and
 * sets dataLength and isNull. skipData moves past the same layout without keeping anything. copy
 * duplicates the current value into a new instance on the same connection. Driver read errors
 * become SQLException through the connection's exception mapper.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.sqlserverutil.DriverException;

public class ShortBinaryData extends TdsBinaryData implements TdsWritable {

    public ShortBinaryData(BaseConnection connection) {
        super(connection, 68);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        TdsReader reader = writerContext.reader;

        try {
            short length = reader.readShort();

            if (length != 0) {
                // A negative length, or one larger than the preallocated data array, is rejected
                // before any bytes are read, so readBytes never writes past the array; with a
                // 256-byte array, a length of 300 fails here.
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

    public void readVariantData(TdsWriterContext context, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

    public void skipData(TdsWriterContext writerContext) throws SQLException {
        try {
            TdsReader reader = writerContext.reader;
            // Consumes the length prefix and, unless it is zero, the value bytes, so the reader
            // ends exactly where readData would leave it.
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
        ShortBinaryData result = new ShortBinaryData(this.connection);
        // A null source copies only the flag; otherwise only the first dataLength bytes are
        // copied, so stale bytes beyond them do not carry over.
        if (this.isNull) {
            result.isNull = true;
        } else {
            result.isNull = false;
            result.dataLength = this.dataLength;
            System.arraycopy(this.data, 0, result.data, 0, this.dataLength);
        }

        return result;
    }

}
