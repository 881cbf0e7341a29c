package gartetec.sqlserverutil;

import java.lang.reflect.InvocationTargetException;

/**
 * A connection that works through an instance of a loaded connection class, created with the
 * arguments of DriverFactory.openConnection.
 */
public class ClassLoadedConnection extends DriverConnection {
	private final ChannelTransform connection;

	public ClassLoadedConnection(Class connectionClass, String server, int port, String user, String password,
		String initdb, String serviceName) throws DriverException {
		super(server);
		try {
			connection = (ChannelTransform) connectionClass
				.getConstructor(String.class, int.class, String.class, String.class, String.class, String.class)
				.newInstance(server, port, user, password, initdb, serviceName);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof DriverException)
				throw (DriverException) e.getCause();
			throw new DriverException(1000, String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new DriverException(1000, e.toString());
		}
	}

	public byte[] transform(byte[] message) throws DriverException {
		return connection.transform(message);
	}

	public void reset() throws DriverException {
		connection.reset();
	}
}
