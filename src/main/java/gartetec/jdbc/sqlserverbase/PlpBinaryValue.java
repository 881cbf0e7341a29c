package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

import gartetec.sqlserverutil.ByteChunkBuffer;
import gartetec.sqlserverutil.PlpStream;

/**
 * A large binary value kept in a ByteChunkBuffer, or in a PlpStream, reused from row to row.
 */
public class PlpBinaryValue extends BaseData {
    protected ByteChunkBuffer buffer;
    protected PlpStream stream;
    /**
     * The initial sizes of buffer and stream; -1 means 2048.
     */
    protected int bufferSize = -1;
    protected int declaredLength = -1;
    protected boolean started;
    protected boolean resetPending;

    public PlpBinaryValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public byte[] getBytes() throws SQLException {
        return isNull ? null : (stream != null ? stream : buffer).getBytes();
    }
}
