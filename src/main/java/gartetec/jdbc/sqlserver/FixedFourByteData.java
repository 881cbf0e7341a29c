/*
 * Reads a value that is always exactly four bytes, with no length prefix and no null form.
 * readData and readVariantData both copy four bytes into the inherited data array and mark the
 * value non-null. skipData advances four bytes. copy duplicates the bytes into a new instance on
 * the same connection.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;
import gartetec.sqlserverutil.DriverException;

public class FixedFourByteData extends TdsBinaryData implements TdsWritable {

    public FixedFourByteData(BaseConnection connection) {
        super(connection, 153);
    }

    public void readData(TdsWriterContext writerContext) throws SQLException {
        try {
            writerContext.reader.readBytes(this.data, 0, 4);
            this.dataLength = 4;
            this.isNull = false;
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
        // The variant length is ignored; four bytes are always read.
        this.readData(writerContext);
    }

    @Override
    public BaseData copy() throws SQLException {
        FixedFourByteData result = new FixedFourByteData(this.connection);
        result.dataLength = this.dataLength;
        // Only dataLength bytes are copied, and that is 4 after any readData.
        System.arraycopy(this.data, 0, result.data, 0, this.dataLength);
        return result;
    }

}
