package gartetec.sqlserverutil;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * Wraps a socket so that every block sent and received is copied, in hex with its direction, to
 * standard error.
 */
public class TraceSocketFactory {

	public static Socket wrap(final Socket socket, Properties properties) {
		return new Socket() {
			public InputStream getInputStream() throws IOException {
				return new FilterInputStream(socket.getInputStream()) {
					public int read() throws IOException {
						int b = in.read();
						if (b != -1)
							trace("RECV", new byte[] { (byte) b }, 0, 1);
						return b;
					}

					public int read(byte[] b, int off, int len) throws IOException {
						int n = in.read(b, off, len);
						trace("RECV", b, off, n);
						return n;
					}
				};
			}

			public OutputStream getOutputStream() throws IOException {
				return new FilterOutputStream(socket.getOutputStream()) {
					public void write(int b) throws IOException {
						trace("SEND", new byte[] { (byte) b }, 0, 1);
						out.write(b);
					}

					public void write(byte[] b, int off, int len) throws IOException {
						trace("SEND", b, off, len);
						out.write(b, off, len);
					}
				};
			}

			public void setTcpNoDelay(boolean on) throws java.net.SocketException {
				socket.setTcpNoDelay(on);
			}

			public synchronized void close() throws IOException {
				socket.close();
			}
		};
	}

	static void trace(String direction, byte[] b, int off, int len) {
		if (len <= 0)
			return;
		StringBuilder line = new StringBuilder(direction).append(' ').append(len).append(" bytes:");
		for (int i = off; i < off + len; i++)
			line.append(String.format(" %02X", b[i]));
		System.err.println(line);
	}
}
