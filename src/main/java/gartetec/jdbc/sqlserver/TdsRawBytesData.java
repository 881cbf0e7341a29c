package gartetec.jdbc.sqlserver;

import gartetec.jdbc.sqlserverbase.BaseConnection;

/**
 * A value kept as the raw bytes of the reply.
 */
public class TdsRawBytesData extends TdsBinaryData {

    public TdsRawBytesData(BaseConnection connection, int type) {
        super(connection, type);
    }
}
