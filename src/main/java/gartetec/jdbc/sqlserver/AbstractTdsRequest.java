package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.RequestBuffer;

/**
 * A TDS request of eight bytes, which is written and never read.
 */
public class AbstractTdsRequest extends RequestBuffer {

    public AbstractTdsRequest(BaseConnection connection, int type) {
        super(connection, type, 8);
    }

    public void readData(TdsWriterContext context) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readData' on this BaseData object.", "HY000");
    }

    public void skipData(TdsWriterContext context) throws SQLException {
        throw new SQLException("It is a development-time error to call 'skipData' on this BaseData object.", "HY000");
    }

    public void readVariantData(TdsWriterContext context, int length) throws SQLException {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }
}
