package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * A date/time value of a given scale, held as the bytes it was read as.
 */
public class ScaledValue extends BaseData {
    protected final int scale;
    protected byte[] buffer;
    protected int length;

    public ScaledValue(BaseConnection connection, int type, int scale, int size) {
        super(connection, type);
        this.scale = scale;
        buffer = new byte[size];
    }

    protected CalendarDateTime toDateTime(Calendar cal) throws SQLException {
        throw new SQLException("It is a development-time error to call 'toDateTime' on this BaseData object.", "HY000");
    }

    protected CalendarDateTime toCalendarDateTime(Calendar cal) throws SQLException {
        return toDateTime(cal);
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : toCalendarDateTime(null);
    }
}
