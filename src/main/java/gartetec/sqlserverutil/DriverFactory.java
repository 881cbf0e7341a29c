package gartetec.sqlserverutil;

/**
 * Factory for driver connections, authenticators and key store credentials.
 */
public class DriverFactory {
	private static String footprint = "$Revision: #11 $";
	public DriverFactory() {
	}
	
	static Object lock = new Object();
	static java.lang.Class loaderClass = null;
	/**
	 * Opens a connection, through the loaded connection class when
	 * one is available and directly otherwise.
	 */
	 
	public static DriverConnection openConnection(
		String server,
		int port,
		String user,
		String password,
		String initdb,
		String serviceName
	) throws DriverException {
	// resolve the connection class once
	synchronized(lock) {
	if(loaderClass == null) {
		 loaderClass = gartetec.classloader.LoaderRegistry.getInstance().getConnectionClass();
	}
}
if(loaderClass != null) {
return new ClassLoadedConnection(loaderClass,server,port,user,password,initdb,serviceName);
}
return new DirectConnection(
		server,
		port,
		user,
		password,
		initdb,
		serviceName
	);
	}

	 
	/**
	 * In cases of a default port, just use port 1
	 */
	public static DriverConnection openConnectionDefault(
		String server,String user
	) throws DriverException {
		return openConnection(server,1,user,null,null,null);
	}	

	/**
	 * Only available on Java 1.4 and later.
	 */
	public static Authenticator createAuthenticator(String contextClass,String target)
		throws DriverException
	{
		if (JavaVersion.version() < 1.4f)
			throw new DriverException(1036);

		return new Authenticator(contextClass,target);
	}
	
	
	public static KeyStoreCredential createKeyStoreCredential(
		char[] keystore,char[] keypassword,String cert,boolean clear)
		throws DriverException
	{
		return new KeyStoreCredential(keystore,keypassword,cert,clear);
	}
	/**
	 * In cases of a default port, just use port 1
	 */
	public static ChannelTransform openConnectionWithPasswords(
		String server,String user,
		char[] password,char[] initdb,String serviceName
	) throws DriverException {
		return openConnection(
			server,1,user,new String(password),new String(initdb),serviceName);
	}	
}
