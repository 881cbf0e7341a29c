package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A value of variable length kept as the text it was decoded to.
 */
public class VarBinaryValue extends BaseData {
    protected String value;
    /**
     * Whether the value arrives in chunks.
     */
    protected boolean typeInfo;

    public VarBinaryValue(BaseConnection connection, int type, int size) {
        super(connection, type);
    }

    @Override
    public String getString() throws SQLException {
        return isNull ? null : value;
    }
}
