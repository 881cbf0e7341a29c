package gartetec.jdbc.sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import gartetec.sqlserverutil.DriverException;

/**
 * A socket to the server that carries TDS messages as packets of at most 4096 bytes, each after an
 * eight-byte header (type, status, big-endian length, spid, packet id, window); the last packet of
 * a message has the end-of-message status 1. A request is written, then sent; the reply is read
 * from getInputStream, which gives the packets' data without their headers and ends at the end of
 * each message.
 */
public class TdsTransport {
    public static final int PACKET_SIZE = 4096;

    private final Socket socket;
    private final OutputStream out;
    private final InputStream in;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    /**
     * The data bytes left in the current packet of the reply, and whether it is the last one.
     */
    private int left;
    private boolean last;

    private final InputStream reply = new InputStream() {

        @Override
        public int read() throws IOException {
            if (left == 0) {
                if (last)
                    return -1;
                byte[] header = in.readNBytes(8);
                if (header.length < 8)
                    return -1;
                last = (header[1] & 1) != 0;
                left = ((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8;
                return read();
            }
            left--;
            return in.read();
        }
    };

    public TdsTransport(String host, int port) throws DriverException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port));
            out = socket.getOutputStream();
            in = socket.getInputStream();
        }
        catch (UnknownHostException e) {
            throw new DriverException(1021, new String[] { host });
        }
        catch (IOException e) {
            throw new DriverException(1020, new String[] { host, String.valueOf(port), e.getMessage() });
        }
    }

    public void write(byte[] bytes, int offset, int length) throws DriverException {
        request.write(bytes, offset, length);
    }

    public void pad(int length) throws DriverException {
        request.writeBytes(new byte[length]);
    }

    /**
     * Sends what was written as one message of the given packet type.
     */
    public void send(int type) throws DriverException {
        byte[] message = request.toByteArray();
        request.reset();
        // a new request ends the previous reply
        if (left == 0)
            last = false;
        try {
            int offset = 0, id = 1;
            do {
                int size = Math.min(PACKET_SIZE - 8, message.length - offset);
                boolean last = offset + size == message.length;
                out.write(new byte[] { (byte) type, (byte) (last ? 1 : 0), (byte) ((size + 8) >> 8), (byte) (size + 8), 0, 0, (byte) id++, 0 });
                out.write(message, offset, size);
                offset += size;
            } while (offset < message.length);
            out.flush();
        }
        catch (IOException e) {
            throw new DriverException(1020, new String[] { socket.getInetAddress().getHostName(), String.valueOf(socket.getPort()), e.getMessage() });
        }
    }

    public InputStream getInputStream() {
        return reply;
    }

    public void close() {
        try {
            socket.close();
        }
        catch (IOException e) {
            // already closed
        }
    }
}
