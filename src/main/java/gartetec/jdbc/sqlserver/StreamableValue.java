package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.jdbc.sqlserverbase.BaseData;

/**
 * A large value that is read into itself for its own type, or else into a fresh value.
 */
public interface StreamableValue {
    BaseData readValue(TdsWriterContext context, int type) throws SQLException;
}
