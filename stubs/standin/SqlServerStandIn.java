/*
 * STAND-IN, not SQL Server: SQL Server can't be had here, so this small TDS server on loopback
 * answers what the library asks of it. It checks LOGIN7 against the users it is given (a wrong
 * password is ERROR 18456), holds the procedures of a file of CREATE PROCEDURE headers, and
 * answers sp_sproc_columns and sys.sp_procedure_params_managed from them; any other batch is an
 * ERROR. The port and the TDS version it answers with (7.0 to 7.4) are settings.
 *
 * Run: java standin.SqlServerStandIn <port> <tds version> <procedure file> <user:password>...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandIn implements AutoCloseable {
    static final Map<String, Integer> VERSIONS = Map.of("7.0", 0x07000000, "7.1", 0x07010000, "7.2", 0x72090002, "7.3", 0x730B0003, "7.4", 0x74000004);
    static final Pattern PROCEDURE = Pattern.compile("create\\s+proc(?:edure)?\\s+([\\w.]+)(.*?)\\bas\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern PARAMETER = Pattern.compile("(@\\w+)\\s+(\\w+)(?:\\s*\\(\\s*(\\w+)(?:\\s*,\\s*\\d+)?\\s*\\))?(?:\\s*=\\s*[^,]+?)?(\\s+out(?:put)?)?\\s*(?:,|$)", Pattern.CASE_INSENSITIVE);
    static final String LITERAL = "'((?:[^']|'')*)'";
    static final Pattern SPROC_COLUMNS = Pattern.compile("\\s*sp_sproc_columns\\s+@procedure_name\\s*=\\s*" + LITERAL + "\\s*", Pattern.CASE_INSENSITIVE);
    static final Pattern PARAMS_MANAGED = Pattern.compile("\\s*(?:sys\\.)?sp_procedure_params_managed\\s+@procedure_name\\s*=\\s*" + LITERAL
        + "(?:\\s*,\\s*@procedure_schema\\s*=\\s*" + LITERAL + ")?\\s*", Pattern.CASE_INSENSITIVE);

    /** One procedure parameter; the first of each procedure is its int return value. */
    record Parameter(String name, String type, int length, int kind) {
    }

    private final ServerSocket server;
    private final int version;
    private final Map<String, String> users;
    private final Map<String, List<Parameter>> procedures = new HashMap<>();

    /**
     * Listens on the port (0 for any free one) of loopback.
     */
    public SqlServerStandIn(int port, String tdsVersion, Path procedureFile, Map<String, String> users) throws IOException {
        this.version = VERSIONS.get(tdsVersion);
        this.users = users;
        Matcher procedure = PROCEDURE.matcher(Files.readString(procedureFile));
        while (procedure.find()) {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("@RETURN_VALUE", "int", 4, 5));
            Matcher parameter = PARAMETER.matcher(procedure.group(2).trim());
            while (parameter.find()) {
                String type = parameter.group(2).toLowerCase(), size = parameter.group(3);
                int length = (size == null) ? (type.equals("int") ? 4 : 1) : size.equalsIgnoreCase("max") ? -1 : Integer.parseInt(size);
                parameters.add(new Parameter(parameter.group(1), type, type.startsWith("n") && length > 0 ? 2 * length : length, parameter.group(4) == null ? 1 : 2));
            }
            String name = procedure.group(1);
            procedures.put((name.contains(".") ? name : "dbo." + name).toLowerCase(), parameters);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread session = new Thread(() -> serve(client), "stand-in session");
                session.setDaemon(true);
                session.start();
            }
            catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int type, status;
                do {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    type = header[0];
                    status = header[1];
                    message.write(in.readNBytes(((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8));
                } while ((status & 1) == 0);
                ByteBuffer request = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Reply reply = new Reply();
                boolean loggedIn = (type == 0x10) ? login(request, reply) : batch(request, reply);
                reply.send(out);
                if (!loggedIn)
                    return;
            }
        }
        catch (IOException e) {
            // the client has gone
        }
    }

    private static String field(ByteBuffer login, int index) {
        int offset = login.getShort(36 + 4 * index) & 0xFFFF, length = login.getShort(38 + 4 * index) & 0xFFFF;
        byte[] text = new byte[2 * length];
        login.get(offset, text);
        if (index == 2)
            for (int i = 0; i < text.length; i++)
                text[i] = (byte) (((text[i] ^ 0xA5) & 0x0F) << 4 | ((text[i] ^ 0xA5) & 0xF0) >> 4);
        return new String(text, StandardCharsets.UTF_16LE);
    }

    private boolean login(ByteBuffer login, Reply reply) {
        String user = field(login, 1);
        if (!field(login, 2).equals(users.get(user))) {
            reply.error(18456, "Login failed for user '" + user + "'.");
            return false;
        }
        byte[] program = "stand-in".getBytes(StandardCharsets.UTF_16LE);
        reply.token(0xAD).shortValue(10 + program.length).put(1).bigEndian(version).put(program.length / 2).bytes(program).bigEndian(0x10000000);
        reply.done(0);
        return true;
    }

    private boolean batch(ByteBuffer request, Reply reply) {
        int start = (version >>> 24 >= 0x72) ? request.getInt(0) : 0;
        String sql = new String(request.array(), start, request.limit() - start, StandardCharsets.UTF_16LE);
        Matcher sproc = SPROC_COLUMNS.matcher(sql), managed = PARAMS_MANAGED.matcher(sql);
        if (sproc.matches())
            describe(sproc.group(1), null, false, reply);
        else if (managed.matches())
            describe(managed.group(1), managed.group(2), true, reply);
        else
            reply.error(102, "The stand-in answers only sp_sproc_columns and sys.sp_procedure_params_managed: " + sql);
        return true;
    }

    private void describe(String name, String schema, boolean managed, Reply reply) {
        name = name.replace("''", "'");
        String qualified = (schema != null) ? schema.replace("''", "'") + "." + name : name.contains(".") ? name : "dbo." + name;
        List<Parameter> parameters = procedures.get(qualified.toLowerCase());
        if (parameters == null) {
            reply.error(2812, "Could not find stored procedure '" + name + "'.");
            return;
        }
        String[] columns = managed
            ? new String[] { "PROCEDURE_CATALOG", "PROCEDURE_SCHEMA", "PROCEDURE_NAME", "PARAMETER_NAME", "#ORDINAL_POSITION", "#PARAMETER_TYPE",
                "#PARAMETER_HASDEFAULT", "PARAMETER_DEFAULT", "#IS_NULLABLE", "#DATA_TYPE", "#CHARACTER_MAXIMUM_LENGTH", "#CHARACTER_OCTET_LENGTH",
                "#NUMERIC_PRECISION", "#NUMERIC_SCALE", "DESCRIPTION", "TYPE_NAME" }
            : new String[] { "PROCEDURE_QUALIFIER", "PROCEDURE_OWNER", "PROCEDURE_NAME", "COLUMN_NAME", "#COLUMN_TYPE", "#DATA_TYPE", "TYPE_NAME",
                "#PRECISION", "#LENGTH" };
        reply.token(0x81).shortValue(columns.length);
        for (String column : columns) {
            reply.bytes(new byte[version >>> 24 >= 0x72 ? 6 : 4]);
            if (column.startsWith("#"))
                reply.put(0x38);
            else
                reply.put(0xE7).shortValue(8000).bytes(version >= 0x07010000 ? new byte[] { 9, 4, (byte) 0xD0, 0, 52 } : new byte[0]);
            String label = column.replace("#", "");
            reply.put(label.length()).bytes(label.getBytes(StandardCharsets.UTF_16LE));
        }
        String procedure = qualified.substring(qualified.lastIndexOf('.') + 1) + ";1";
        String owner = qualified.substring(0, qualified.lastIndexOf('.'));
        for (int i = 0; i < parameters.size(); i++) {
            Parameter p = parameters.get(i);
            int characters = (p.length < 0 || !p.type.startsWith("n")) ? p.length : p.length / 2;
            Object[] values = managed
                ? new Object[] { "master", owner, procedure, p.name, i, p.kind, 0, "", 1, 0, characters, p.length, 0, 0, "", p.type }
                : new Object[] { "master", owner, procedure, p.name, p.kind, 0, p.type, characters, p.length };
            reply.token(0xD1);
            for (Object value : values) {
                if (value instanceof Integer number)
                    reply.intValue(number);
                else
                    reply.shortValue(2 * value.toString().length()).bytes(value.toString().getBytes(StandardCharsets.UTF_16LE));
            }
        }
        reply.done(0x10);
    }

    /** The tokens of one reply, sent as packets of type 4. */
    private class Reply {
        private final ByteArrayOutputStream tokens = new ByteArrayOutputStream();

        Reply put(int b) {
            tokens.write(b);
            return this;
        }

        Reply token(int token) {
            return put(token);
        }

        Reply bytes(byte[] b) {
            tokens.writeBytes(b);
            return this;
        }

        Reply shortValue(int v) {
            return put(v).put(v >> 8);
        }

        Reply intValue(int v) {
            return shortValue(v).shortValue(v >> 16);
        }

        Reply bigEndian(int v) {
            return put(v >>> 24).put(v >> 16).put(v >> 8).put(v);
        }

        void error(int number, String text) {
            byte[] message = text.getBytes(StandardCharsets.UTF_16LE);
            int lineSize = (version >>> 24 >= 0x72) ? 4 : 2;
            token(0xAA).shortValue(4 + 1 + 1 + 2 + message.length + 1 + 1 + lineSize).intValue(number).put(1).put(16);
            shortValue(message.length / 2).bytes(message).put(0).put(0).bytes(new byte[lineSize]);
            done(2);
        }

        void done(int status) {
            token(0xFD).shortValue(status).shortValue(0).bytes(new byte[version >>> 24 >= 0x72 ? 8 : 4]);
        }

        void send(OutputStream out) throws IOException {
            byte[] payload = tokens.toByteArray();
            int offset = 0, id = 1;
            do {
                int size = Math.min(4088, payload.length - offset);
                boolean last = offset + size == payload.length;
                out.write(new byte[] { 4, (byte) (last ? 1 : 0), (byte) ((size + 8) >> 8), (byte) (size + 8), 0, 0, (byte) id++, 0 });
                out.write(payload, offset, size);
                offset += size;
            } while (offset < payload.length);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new HashMap<>();
        for (int i = 3; i < args.length; i++)
            users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        try (SqlServerStandIn standIn = new SqlServerStandIn(Integer.parseInt(args[0]), args[1], Path.of(args[2]), users)) {
            System.out.println("SQL Server stand-in on port " + standIn.getPort());
            Thread.currentThread().join();
        }
    }
}
