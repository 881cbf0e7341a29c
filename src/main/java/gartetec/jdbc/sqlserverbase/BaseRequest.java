package gartetec.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A value sent to the server as a request.
 */
public class BaseRequest extends BaseData {

    public BaseRequest(BaseConnection connection, int type) {
        super(connection, type);
    }

    public boolean expectsResponse() throws SQLException {
        throw new SQLException("It is a development-time error to call 'expectsResponse' on this BaseData object.", "HY000");
    }
}
