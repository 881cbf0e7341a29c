package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * A date or time value of a given scale, held as the bytes it was read as; a time value gives
 * itself as java.sql.Time.
 */
public class BaseDateTimeData extends BaseData {
    protected final int scale;
    protected final boolean isTime;
    protected byte[] bytes;
    protected int length;

    public BaseDateTimeData(BaseConnection connection, int type, int scale, int size, boolean isTime) {
        super(connection, type);
        this.scale = scale;
        this.isTime = isTime;
        bytes = new byte[size];
    }

    protected CalendarDateTime toCalendar(Calendar targetCal) throws SQLException {
        throw new SQLException("It is a development-time error to call 'toCalendar' on this BaseData object.", "HY000");
    }

    protected Time toSqlTime(Calendar targetCal) throws SQLException {
        throw new SQLException("It is a development-time error to call 'toSqlTime' on this BaseData object.", "HY000");
    }

    @Override
    public Object getObject() throws SQLException {
        return isNull ? null : isTime ? toSqlTime(null) : toCalendar(null);
    }

    @Override
    public String getString() throws SQLException {
        return isNull ? null : toCalendar(null).toString();
    }
}
