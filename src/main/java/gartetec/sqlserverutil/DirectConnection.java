package gartetec.sqlserverutil;

import gartetec.jdbc.sqlserver.TdsTransport;
import gartetec.jdbc.sqlserver.tds.TdsConnection;

/**
 * A connection that logs in to the server itself, over TDS. A message is the text of an SQL batch
 * in UTF-16LE; its transform is the whole reply.
 */
public class DirectConnection extends DriverConnection {
	private final int port;
	private final String user;
	private final String password;
	private final String initdb;
	private TdsTransport transport;
	private TdsConnection tdsConnection;

	/**
	 * Port 1 stands for the default port, 1433.
	 */
	public DirectConnection(String server, int port, String user, String password, String initdb, String serviceName)
		throws DriverException {
		super(server);
		this.port = (port == 1) ? 1433 : port;
		this.user = user;
		this.password = (password == null) ? "" : password;
		this.initdb = (initdb == null) ? "" : initdb;
		connect();
	}

	private void connect() throws DriverException {
		transport = new TdsTransport(address, port);
		tdsConnection = new TdsConnection(transport);
		try {
			tdsConnection.login(user, password, initdb, address);
		} catch (DriverException e) {
			transport.close();
			throw e;
		}
	}

	public byte[] transform(byte[] message) throws DriverException {
		return tdsConnection.execute(message);
	}

	public void reset() throws DriverException {
		transport.close();
		connect();
	}
}
