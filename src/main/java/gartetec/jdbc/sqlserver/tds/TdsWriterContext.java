package gartetec.jdbc.sqlserver.tds;

import gartetec.jdbc.sqlserver.TdsReader;
import gartetec.jdbc.sqlserver.TdsTransport;
import gartetec.jdbc.sqlserverbase.ColumnMetaData;

/**
 * What a value needs to read itself from a reply or write itself to a request: the reader over
 * the reply, the connection, the writer of the request and the column being read.
 */
public class TdsWriterContext {
    public final TdsReader reader;
    public final TdsConnection tdsConnection;
    public final TdsTransport writer;
    public ColumnMetaData column;

    public TdsWriterContext(TdsReader reader, TdsConnection tdsConnection, TdsTransport writer) {
        this.reader = reader;
        this.tdsConnection = tdsConnection;
        this.writer = writer;
    }
}
