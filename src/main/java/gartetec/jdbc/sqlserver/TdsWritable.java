package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserver.tds.TdsWriterContext;

/**
 * A value that is read from, or skipped in, the TDS reply that a TdsWriterContext carries.
 */
public interface TdsWritable {
    void readData(TdsWriterContext context) throws SQLException;

    void skipData(TdsWriterContext context) throws SQLException;

    /**
     * Reads the value in variant form, whose length the caller has read.
     */
    void readVariantData(TdsWriterContext context, int length) throws SQLException;
}
