package gartetec.jdbc.sqlserver;

import java.nio.file.Path;
import java.util.Map;

import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserver.tds.TdsParam;
import gartetec.sqlserverutil.ParamList;
import standin.SqlServerStandIn;

/**
 * Connects to the SQL Server stand-in, loads the parameters of a procedure call and prints their
 * type names; the server describes the output parameters and the return value.
 */
public class AddOrderExample {
    public static void main(String[] args) throws Exception {
        try (SqlServerStandIn server = new SqlServerStandIn(0, "7.4", Path.of("stubs/standin/procedures.sql"), Map.of("sa", "secret"))) {
            TdsTransport transport = new TdsTransport("localhost", server.getPort());
            TdsConnection tds = new TdsConnection(transport);
            tds.login("sa", "secret", "master", "localhost");

            String sql = "exec dbo.addOrder ?, ?, ?";
            ParamList params = new ParamList();
            for (int i = 0; i < 3; i++)
                params.add(new TdsParam());
            new ProcedureParamLoader(tds.connection.getErrorFactory(), tds, tds.reader, transport, sql, params, false).parseExec();

            System.out.println(sql);
            for (int i = 0; i < params.size(); i++) {
                TdsParam param = (TdsParam) params.get(i);
                System.out.println("  ? " + (i + 1) + ": " + param.typeName + (param.precision > 0 ? ", precision " + param.precision : ""));
            }
            transport.close();
        }
    }
}
