package gartetec.jdbc.sqlserver.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import gartetec.jdbc.sqlserver.SQLServerImplConnection;
import gartetec.jdbc.sqlserver.TdsReader;
import gartetec.jdbc.sqlserver.TdsTransport;
import gartetec.jdbc.sqlserverbase.BaseConnection;
import gartetec.sqlserverutil.CharacterConverter;
import gartetec.sqlserverutil.DriverException;

/**
 * A TDS session over a transport: the LOGIN7 login, SQL batches, and the tokens of the replies.
 * It gives the BaseConnection that the values of its replies belong to.
 */
public class TdsConnection {
    /**
     * The converter of the server's single-byte character data.
     */
    public CharacterConverter converter = new CharacterConverter("windows-1252");
    public final BaseConnection connection;
    public final TdsTransport transport;
    public final TdsReader reader;

    private int version;
    private byte[] rawBytes;
    private byte[] workBuffer = new byte[0];
    private DriverException pendingError;

    /**
     * A session over transport, or, without one, a connection that only decodes values.
     */
    public TdsConnection(TdsTransport transport) {
        this.transport = transport;
        this.reader = (transport == null) ? null : new TdsReader(transport.getInputStream(), converter);
        connection = new BaseConnection(converter);
        connection.impl = new SQLServerImplConnection(this);
    }

    /**
     * Sends LOGIN7 and reads the reply; a refused login is the server's error.
     */
    public void login(String user, String password, String database, String serverName) throws DriverException {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e) {
            host = "localhost";
        }
        byte[] pwd = password.getBytes(StandardCharsets.UTF_16LE);
        for (int i = 0; i < pwd.length; i++)
            pwd[i] = (byte) ((((pwd[i] & 0x0F) << 4) | ((pwd[i] & 0xF0) >> 4)) ^ 0xA5);
        byte[][] fields = { text(host), text(user), pwd, text("gartetec"), text(serverName), {}, text("gartetec"), {}, text(database) };

        ByteBuffer login = ByteBuffer.allocate(94).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        login.putInt(0).putInt(0x74000004).putInt(TdsTransport.PACKET_SIZE).putInt(0).putInt(0).putInt(0);
        login.put((byte) 0xE0).put((byte) 0x03).put((byte) 0).put((byte) 0).putInt(0).putInt(0x409);
        for (byte[] field : fields) {
            login.putShort((short) (94 + data.size())).putShort((short) (field.length / 2));
            data.writeBytes(field);
        }
        login.put(new byte[6]);
        for (int i = 0; i < 3; i++)
            login.putShort((short) (94 + data.size())).putShort((short) 0);
        login.putInt(0);
        login.putInt(0, 94 + data.size());
        transport.write(login.array(), 0, 94);
        transport.write(data.toByteArray(), 0, data.size());
        transport.send(0x10);
        nextToken(reader);
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * The TDS version of the LOGINACK: 1 for 7.0, 2 for 7.1, 3 for 7.2, 4 for 7.3, 5 for 7.4.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Sends an SQL batch, its text in UTF-16LE, with the headers that TDS 7.2 and later want.
     */
    public void sendBatch(TdsTransport transport, byte[] sqlText) throws DriverException {
        if (version >= 3) {
            byte[] headers = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).putInt(22).putInt(18).putShort((short) 2).putLong(0).putInt(1).array();
            transport.write(headers, 0, headers.length);
        }
        transport.write(sqlText, 0, sqlText.length);
        transport.send(1);
    }

    /**
     * Sends an SQL batch and gives the whole reply.
     */
    public byte[] execute(byte[] sqlText) throws DriverException {
        sendBatch(transport, sqlText);
        try {
            rawBytes = transport.getInputStream().readAllBytes();
        }
        catch (IOException e) {
            throw new DriverException(1000, e.getMessage());
        }
        return rawBytes;
    }

    /**
     * The reply that execute read last.
     */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    public String decode(byte[] bytes) throws SQLException {
        return converter.decode(bytes, 0, bytes.length);
    }

    /**
     * A scratch array of at least size bytes, reused from call to call.
     */
    public byte[] getWorkBuffer(int size) {
        if (workBuffer.length < size)
            workBuffer = new byte[size];
        return workBuffer;
    }

    /**
     * Reads tokens up to the next COLMETADATA (0x81) or ROW (0xD1), or to the final DONE, for which
     * it returns 0xFD. LOGINACK, ENVCHANGE, INFO and RETURNSTATUS are taken in passing; an ERROR
     * is thrown once the final DONE of its reply has been read.
     */
    public int nextToken(TdsReader reader) throws DriverException {
        while (true) {
            int token = reader.readUnsignedByte();
            switch (token) {
                case 0xAD: {
                    int length = reader.readUnsignedShort();
                    reader.readUnsignedByte();
                    int tds = reader.readUnsignedByte();
                    int minor = reader.readUnsignedByte();
                    version = (tds == 7) ? 1 + minor : tds - 0x6F;
                    reader.skip(length - 3);
                    break;
                }
                case 0xAA: {
                    byte[] error = new byte[reader.readUnsignedShort()];
                    reader.readBytes(error, 0, error.length);
                    ByteBuffer fields = ByteBuffer.wrap(error).order(ByteOrder.LITTLE_ENDIAN);
                    pendingError = new DriverException(fields.getInt(0), new String(error, 8, fields.getShort(6) * 2, StandardCharsets.UTF_16LE));
                    break;
                }
                case 0xE3:
                case 0xAB:
                    reader.skip(reader.readUnsignedShort());
                    break;
                case 0x79:
                    reader.skip(4);
                    break;
                case 0xFD:
                case 0xFE:
                case 0xFF: {
                    int status = reader.readUnsignedShort();
                    reader.skip(version >= 3 ? 10 : 6);
                    if ((status & 1) != 0)
                        break;
                    DriverException error = pendingError;
                    pendingError = null;
                    if (error != null)
                        throw error;
                    return 0xFD;
                }
                default:
                    return token;
            }
        }
    }
}
