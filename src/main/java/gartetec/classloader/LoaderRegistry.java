package gartetec.classloader;

import gartetec.sqlserverutil.DriverException;

/**
 * Names the connection class that the driver loads: the class that the system property
 * gartetec.classloader.connectionClass names, or none.
 */
public class LoaderRegistry {
	public static final String CONNECTION_CLASS = "gartetec.classloader.connectionClass";
	private static final LoaderRegistry instance = new LoaderRegistry();

	public static LoaderRegistry getInstance() {
		return instance;
	}

	public Class getConnectionClass() throws DriverException {
		String name = System.getProperty(CONNECTION_CLASS);
		if (name == null)
			return null;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new DriverException(1000, e.toString());
		}
	}
}
