package gartetec.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import gartetec.classloader.LoaderRegistry;
import gartetec.jdbc.sqlserver.tds.TdsConnection;
import gartetec.jdbc.sqlserver.tds.TdsParam;
import gartetec.sqlserverutil.ChannelTransform;
import gartetec.sqlserverutil.DirectConnection;
import gartetec.sqlserverutil.DriverConnection;
import gartetec.sqlserverutil.DriverException;
import gartetec.sqlserverutil.DriverFactory;
import gartetec.sqlserverutil.ParamList;
import standin.SqlServerStandIn;

class ProcedureParamLoaderTest {
    static final Path PROCEDURES = Path.of("stubs/standin/procedures.sql");
    static final Map<String, String> USERS = Map.of("sa", "secret");

    static String[] typeNames(String tdsVersion, String sql, int markers) throws Exception {
        try (SqlServerStandIn server = new SqlServerStandIn(0, tdsVersion, PROCEDURES, USERS)) {
            TdsTransport transport = new TdsTransport("localhost", server.getPort());
            TdsConnection tds = new TdsConnection(transport);
            tds.login("sa", "secret", "master", "localhost");
            ParamList params = new ParamList();
            for (int i = 0; i < markers; i++)
                params.add(new TdsParam());
            new ProcedureParamLoader(tds.connection.getErrorFactory(), tds, tds.reader, transport, sql, params, false).parseExec();
            transport.close();
            return params.stream().map(p -> ((TdsParam) p).typeName + "/" + ((TdsParam) p).precision).toArray(String[]::new);
        }
    }

    @Test
    void outputAndReturnMarkersGetTheirTypes() throws Exception {
        String[] expected = { "null/0", "null/0", "nvarchar(max)/65535" };
        assertArrayEquals(expected, typeNames("7.4", "exec dbo.addOrder ?, ?, ?", 3));
        assertArrayEquals(new String[] { "null/0", "null/0", "nvarchar/0" }, typeNames("7.1", "exec dbo.addOrder ?, ?, ?", 3));
        assertArrayEquals(new String[] { "null/0", "null/0", "int/0", "null/0", "null/0", "nvarchar/0" },
            typeNames("7.0", "? = ? exec ? = addOrder ?, ?, ?", 6));
    }

    @Test
    void callsAreFoundInAnyText() throws Exception {
        assertArrayEquals(new String[] { "null/0", "null/0", "nvarchar(max)/65535", "null/0", "decimal/0" },
            typeNames("7.4", "dd_exec dbo.addOrder ?, ?, ? /* two */; execute dbo.findOrder ?, ?", 5));
        assertArrayEquals(new String[] { "null/0" }, typeNames("7.4", "select 1 -- ?", 1));
        assertArrayEquals(new String[] { "int/0" }, typeNames("7.4", "exec ? = dbo.addOrder 'a', 1", 1));
    }

    @Test
    void quotedNamesAndDecimalLiteralsAreTokens() throws Exception {
        String[] expected = { "null/0", "decimal/0", "int/0" };
        assertArrayEquals(expected, typeNames("7.4", "exec [sales].[getTotal] ?, ?, ?", 3));
        assertArrayEquals(new String[] { "int/0" }, typeNames("7.4", "exec ? = [ping]", 1));
        assertArrayEquals(new String[] { "decimal/0", "int/0" }, typeNames("7.4", "exec sales.getTotal 12.5, ?, ?", 2));
    }

    @Test
    void unknownProceduresFailWithError7021() {
        SQLException e = assertThrows(SQLException.class, () -> typeNames("7.4", "exec dbo.noSuch ?", 1));
        assertEquals(7021, e.getErrorCode());
        assertEquals(2812, e.getNextException().getErrorCode());
    }

    @Test
    void connectionsLogInSendBatchesAndReset() throws Exception {
        try (SqlServerStandIn server = new SqlServerStandIn(0, "7.4", PROCEDURES, USERS)) {
            DriverException e = assertThrows(DriverException.class,
                () -> DriverFactory.openConnection("localhost", server.getPort(), "sa", "wrong", "master", null));
            assertEquals(18456, e.getNumber());

            DriverConnection connection = DriverFactory.openConnection("localhost", server.getPort(), "sa", "secret", "master", null);
            byte[] reply = connection.transform("sp_sproc_columns @procedure_name = 'dbo.addOrder'".getBytes(StandardCharsets.UTF_16LE));
            assertEquals(0x81, reply[0] & 0xFF);
            assertTrue(new String(reply, StandardCharsets.UTF_16LE).contains("@note"));
            connection.reset();
            assertEquals(0xAA, connection.transform("select 1".getBytes(StandardCharsets.UTF_16LE))[0] & 0xFF);
        }
    }

    @Test
    void defaultPortConnectionsUse1433() throws Exception {
        SqlServerStandIn server;
        try {
            server = new SqlServerStandIn(1433, "7.3", PROCEDURES, USERS);
        }
        catch (java.net.BindException e) {
            org.junit.jupiter.api.Assumptions.abort("port 1433 is taken");
            return;
        }
        try (server) {
            ChannelTransform connection = DriverFactory.openConnectionWithPasswords("localhost", "sa", "secret".toCharArray(), "master".toCharArray(), null);
            assertEquals(0x81, connection.transform("sp_sproc_columns @procedure_name = 'dbo.findOrder'".getBytes(StandardCharsets.UTF_16LE))[0] & 0xFF);
            assertEquals(18456, assertThrows(DriverException.class, () -> DriverFactory.openConnectionDefault("localhost", "sa")).getNumber());
        }
    }

    @Test
    void theLoaderRegistryNamesTheConnectionClass() throws Exception {
        System.setProperty(LoaderRegistry.CONNECTION_CLASS, DirectConnection.class.getName());
        try (SqlServerStandIn server = new SqlServerStandIn(0, "7.2", PROCEDURES, USERS)) {
            DriverConnection connection = DriverFactory.openConnection("localhost", server.getPort(), "sa", "secret", null, null);
            assertEquals("ClassLoadedConnection", connection.getClass().getSimpleName());
            assertTrue(Arrays.toString(connection.transform("sys.sp_procedure_params_managed @procedure_name = 'addOrder'"
                .getBytes(StandardCharsets.UTF_16LE))).length() > 0);
            DriverException e = assertThrows(DriverException.class, () -> DriverFactory.openConnection("localhost", server.getPort(), "sa", "", null, null));
            assertEquals(18456, e.getNumber());
        }
        finally {
            System.clearProperty(LoaderRegistry.CONNECTION_CLASS);
        }
    }
}
