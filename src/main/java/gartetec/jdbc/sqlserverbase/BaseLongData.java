package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A long character value kept in a LongDataBuffer that is reused from row to row.
 */
public class BaseLongData extends BaseData {
    protected LongDataBuffer longData;
    /**
     * The initial size of the buffer; -1 means 2048.
     */
    protected int bufferSize = -1;
    protected boolean dataAvailable;

    public BaseLongData(BaseConnection connection, int type) {
        super(connection, type);
    }

    @Override
    public String getString() throws SQLException {
        return isNull ? null : longData.toString();
    }
}
