/*
 * Reads a value with a 16-bit length prefix and decodes it as text using a collation held by the
 * object. Both read paths point the shared reader's converter at that collation for one readText
 * call, then set it back to the session converter, so columns read afterwards are unaffected. The
 * collation comes either from column metadata, falling back to the connection default, or straight
 * from the caller.
 */
package gartetec.jdbc.sqlserver;

import java.sql.SQLException;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.ColumnMetaData;
import gartetec.jdbc.sqlserverbase.VarBinaryValue;
import gartetec.jdbc.sqlserver.tds.TdsWriterContext;
import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

public class VarBinaryCollatedValue extends VarBinaryValue implements TdsWritable {

    /**
     * Converter used to turn the raw bytes of this value into text.
     */
    CharacterConverter collation;

    VarBinaryCollatedValue(BaseConnection connection, ColumnMetaData md) {
        // The size comes from the metadata length, and the collation falls back to the
        // connection's default converter.
        super(connection, 53, md.getLength());
        this.collation = md.getConverter(connection.getDefaultConverter());
    }

    public VarBinaryCollatedValue(BaseConnection connection, int size, CharacterConverter collation) {
        super(connection, 53, size);
        this.collation = collation;
    }

    public void readData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            // We have a 16-bit length. A length of 0xffff indicates null.
            final int dataLength = input.readUnsignedShort();
            // Only 0xffff marks null, so a length of 0 is read as a value rather than as null.
            if (dataLength == 0xffff) {
                isNull = true;
            }
            else {
                input.converter = collation;
                value = input.readText(dataLength, typeInfo);
                input.converter = context.tdsConnection.converter;
                isNull = false;
            }
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    public void skipData(TdsWriterContext context) throws SQLException {
        try {
            final TdsReader input = context.reader;

            // We have a 16-bit length. A length of 0xffff indicates null.
            final int dataLength = input.readUnsignedShort();
            // A null value has no data bytes, so only the two length bytes are consumed.
            if (dataLength != 0xffff)
                input.skip(dataLength);
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }

    public void readVariantData(TdsWriterContext context, int size) throws SQLException {

        try {
            final TdsReader input = context.reader;
            // The caller supplies the size because variant data has no length prefix here; the
            // converter swap is the same as in readData.
            input.converter = collation;
            value = input.readText(size, typeInfo);
            input.converter = context.tdsConnection.converter;
            isNull = false;
        }
        catch (final DriverException e) {
            throw connection.getErrorFactory().toSQLException(e);
        }
    }
}
