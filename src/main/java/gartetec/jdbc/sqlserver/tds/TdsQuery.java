package gartetec.jdbc.sqlserver.tds;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.FixedFourByteData;
import gartetec.jdbc.sqlserver.ResultHandler;
import gartetec.jdbc.sqlserver.TdsReader;
import gartetec.jdbc.sqlserver.TdsTransport;
import gartetec.jdbc.sqlserver.TdsWritable;
import gartetec.jdbc.sqlserver.VarBinaryCollatedValue;
import gartetec.jdbc.sqlserverbase.ColumnMetaData;
import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

/**
 * One SQL batch and its result, read row by row. Each column's value reads itself from the reply
 * when seek reaches it; fetch skips the columns of the current row that were not read. Columns
 * of the types INT (0x38) and NVARCHAR (0xE7) are read.
 */
public class TdsQuery {
    private final TdsConnection tdsConnection;
    private final TdsWriterContext context;
    private String sql;
    private ResultHandler handler;
    private ColumnMetaData[] columns = new ColumnMetaData[0];
    /**
     * The columns of the current row read so far, or -1 before the first row.
     */
    private int read = -1;
    private boolean done;

    public TdsQuery(TdsConnection tdsConnection, TdsReader reader, TdsTransport transport) {
        this.tdsConnection = tdsConnection;
        this.context = new TdsWriterContext(reader, tdsConnection, transport);
    }

    public void submit(String sql) throws SQLException {
        this.sql = sql;
    }

    public void setHandler(ResultHandler handler) {
        this.handler = handler;
    }

    /**
     * Sends the batch and reads up to its first result's columns.
     */
    public void execute(int results, ResultHandler handler) throws SQLException {
        try {
            tdsConnection.sendBatch(context.writer, sql.getBytes(StandardCharsets.UTF_16LE));
            if (tdsConnection.nextToken(context.reader) == 0xFD) {
                done = true;
                return;
            }
            TdsReader reader = context.reader;
            columns = new ColumnMetaData[reader.readUnsignedShort()];
            for (int i = 0; i < columns.length; i++) {
                reader.skip(tdsConnection.getVersion() >= 3 ? 6 : 4);
                int type = reader.readUnsignedByte();
                if (type == 0x38) {
                    columns[i] = new ColumnMetaData(4, null);
                    columns[i].value = new FixedFourByteData(tdsConnection.connection);
                }
                else if (type == 0xE7) {
                    int length = reader.readUnsignedShort();
                    reader.skip(tdsConnection.getVersion() >= 2 ? 5 : 0);
                    columns[i] = new ColumnMetaData(length, new CharacterConverter("UTF-16LE"));
                    columns[i].value = new VarBinaryCollatedValue(tdsConnection.connection, length, columns[i].converter);
                }
                else {
                    throw new DriverException(1000, "unsupported column type " + type);
                }
                reader.skip(reader.readUnsignedByte() * 2);
            }
        }
        catch (DriverException e) {
            done = true;
            throw tdsConnection.connection.getErrorFactory().toSQLException(e);
        }
    }

    /**
     * Moves to the next row; false once the result has ended.
     */
    public boolean fetch(ResultHandler handler) throws SQLException {
        if (done)
            return false;
        while (read >= 0 && read < columns.length) {
            context.column = columns[read];
            ((TdsWritable) columns[read++].value).skipData(context);
        }
        try {
            if (tdsConnection.nextToken(context.reader) == 0xD1) {
                read = 0;
                return true;
            }
        }
        catch (DriverException e) {
            throw tdsConnection.connection.getErrorFactory().toSQLException(e);
        }
        done = true;
        return false;
    }

    /**
     * Reads the columns of the current row up to the given one, counted from 1.
     */
    public void seek(int column, int mode) throws SQLException {
        while (read < column) {
            context.column = columns[read];
            ((TdsWritable) columns[read++].value).readData(context);
        }
    }

    public ColumnMetaData getColumn(int column) {
        return columns[column - 1];
    }

    /**
     * Reads the rest of the result.
     */
    public void close() throws SQLException {
        while (fetch(handler))
            ;
    }
}
