package gartetec.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A decimal value held as the bytes it was read as.
 */
public class DecimalValue extends BaseData {
    protected byte[] buffer;
    protected int length;
    protected String cachedText;
    protected boolean textCached;

    public DecimalValue(BaseConnection connection, int type, int size, int precision, int scale) {
        super(connection, type);
        buffer = new byte[size];
    }

    public void setDecimal(BigDecimal value) throws SQLException {
        throw new SQLException("It is a development-time error to call 'setDecimal' on this BaseData object.", "HY000");
    }

    protected BigDecimal decimalValue() throws SQLException {
        throw new SQLException("It is a development-time error to call 'decimalValue' on this BaseData object.", "HY000");
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : decimalValue();
    }

    @Override
    public String getString() throws SQLException {
        return getStringLimited(-1, connection.getErrorFactory());
    }
}
