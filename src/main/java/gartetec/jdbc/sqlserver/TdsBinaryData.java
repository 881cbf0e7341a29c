package gartetec.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Arrays;

import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.jdbc.sqlserverbase.BaseData;

/**
 * A value kept as raw bytes in an array of 8000, the longest short value, of which dataLength are
 * used.
 */
public class TdsBinaryData extends BaseData {
    protected byte[] data = new byte[8000];
    protected int dataLength;

    public TdsBinaryData(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public byte[] getBytes() throws SQLException {
        return isNull() ? null : Arrays.copyOf(data, dataLength);
    }

    /**
     * The first four bytes as a little-endian int.
     */
    @Override
    public int getInt() throws SQLException {
        return (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | data[3] << 24;
    }
}
