package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

import gartetec.sqlserverutil.DriverException;

/**
 * Turns driver errors into SQLExceptions whose vendor code is the error number.
 */
public class ErrorFactory {

    public SQLException toSQLException(DriverException e) {
        return new SQLException(e.getMessage(), "HY000", e.getNumber(), e);
    }

    public SQLException createException(int number) {
        return toSQLException(new DriverException(number));
    }

    public SQLException createException(int number, String[] arguments) {
        return toSQLException(new DriverException(number, arguments));
    }

    /**
     * An error by number that carries the SQLException it arose from as its cause.
     */
    public SQLException createError(SQLException cause, int state, int number, String[] arguments) {
        SQLException error = createException(number, arguments);
        error.setNextException(cause);
        return error;
    }
}
