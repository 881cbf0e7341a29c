package gartetec.jdbc.sqlserverbase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads the serialized form of values that a ValueWriter wrote.
 */
public class ValueReader {
    private final DataInputStream in;

    public ValueReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    public int readInt() throws SQLException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public boolean readBoolean() throws SQLException {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public void readBytes(byte[] bytes, int offset, int length) throws SQLException {
        try {
            in.readFully(bytes, offset, length);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }
}
