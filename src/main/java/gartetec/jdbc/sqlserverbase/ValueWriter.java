package gartetec.jdbc.sqlserverbase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Writes the serialized form of values to a stream.
 */
public class ValueWriter {
    private final DataOutputStream out;

    public ValueWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public void writeInt(int value) throws SQLException {
        try {
            out.writeInt(value);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public void writeBoolean(boolean value) throws SQLException {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public void writeBytes(byte[] bytes, int offset, int length) throws SQLException {
        try {
            out.write(bytes, offset, length);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }
}
