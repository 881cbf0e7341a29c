package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A large character value kept in a PlpBuffer that is reused from row to row.
 */
public class PlpCharValue extends BaseData {
    protected PlpBuffer buffer;
    /**
     * The initial size of the buffer; -1 means 2048.
     */
    protected int bufferSize = -1;
    /**
     * Set once the buffer holds the current value.
     */
    protected boolean started;

    public PlpCharValue(BaseConnection connection, int type) {
        super(connection, type);
    }

    protected void resetBuffer() {
        started = false;
    }

    @Override
    public String getString() throws SQLException {
        return isNull ? null : buffer.toString();
    }
}
