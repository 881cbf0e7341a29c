package gartetec.jdbc.sqlserver;

import gartetec.jdbc.sqlserver.tds.TdsConnection;

/**
 * The SQL Server implementation behind a BaseConnection: the TDS connection it works through.
 */
public class SQLServerImplConnection {
    public final TdsConnection tdsConnection;

    public SQLServerImplConnection(TdsConnection tdsConnection) {
        this.tdsConnection = tdsConnection;
    }
}
