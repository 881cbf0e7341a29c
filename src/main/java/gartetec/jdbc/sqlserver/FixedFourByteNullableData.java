/*
 * Reads exactly four bytes with no length prefix into the inherited data array, and skipData
 * advances four bytes to pass over the same field. readVariantData ignores its length and reads
 * the same four bytes. isNull always reports false. copy returns a new instance on the same
 * connection that carries dataLength bytes.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.sqlserverutil.DriverException;

public class FixedFourByteNullableData extends TdsRawBytesData implements TdsWritable {

    public FixedFourByteNullableData(BaseConnection connection) {
        super(connection, 65);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        try {
            writerContext.reader.readBytes(this.data, 0, 4);
            this.dataLength = 4;
        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    public void skipData(TdsWriterContext writerContext) throws SQLException {
        try {
            writerContext.reader.skip(4);
        } catch (DriverException e) {
            throw this.connection.getErrorFactory().toSQLException(e);
        }
    }

    public void readVariantData(TdsWriterContext writerContext, int length) throws SQLException {
        this.readData(writerContext);
    }

    @Override
    public boolean isNull() {
        // Overrides the inherited check so the value is never reported as null, whatever isNull
        // holds.
        return false;
    }

    @Override
    public BaseData copy() throws SQLException {
        FixedFourByteNullableData result = new FixedFourByteNullableData(this.connection);
        result.dataLength = this.dataLength;
        // Only the first dataLength bytes move into the new instance's own array.
        System.arraycopy(this.data, 0, result.data, 0, this.dataLength);
        return result;
    }

}
