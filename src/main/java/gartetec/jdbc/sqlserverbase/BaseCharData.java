package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A character value decoded into a char array of the declared length.
 */
public class BaseCharData extends BaseData {
    protected char[] chars;
    protected int charCount;

    public BaseCharData(BaseConnection connection, int type, int maxLength) {
        super(connection, type);
        chars = new char[maxLength];
    }

    @Override
    public String getString() throws SQLException {
        return isNull ? null : new String(chars, 0, charCount);
    }
}
