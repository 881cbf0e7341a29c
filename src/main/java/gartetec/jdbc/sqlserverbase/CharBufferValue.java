package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A character value held in a char buffer, of which length characters are used.
 */
public class CharBufferValue extends BaseData {
    protected char[] buffer;
    protected int length;

    public CharBufferValue(BaseConnection connection, int type, int length) {
        super(connection, type);
        buffer = new char[length];
    }

    @Override
    public String getString() throws SQLException {
        return isNull ? null : new String(buffer, 0, length);
    }
}
