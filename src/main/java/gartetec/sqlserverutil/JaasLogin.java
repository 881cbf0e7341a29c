package gartetec.sqlserverutil;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class JaasLogin {
	private static String footprint = "$Revision: #4 $";

	/** default name of LoginContext configuration entry is
	 * <code>JDBC_DRIVER_01</code> but can be set to
	 * another value.
	 */
	public String loginConfigName = "JDBC_DRIVER_01";

	private LoginContext loginContext;
	private Subject subject;

	/**
	 * Constructs a JaasLogin object which can be used to acquire a Subject
	*/
	public JaasLogin(String cfgEntryName) throws DriverException {
		try {
			configureLoginFile();
			if (cfgEntryName != null)
				loginConfigName = cfgEntryName;
			loginContext = (LoginContext)AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					public Object run() throws LoginException {
						return new LoginContext(loginConfigName);
					}
				}
			);
			loginContext.login();
			subject = loginContext.getSubject();
		}
		catch (PrivilegedActionException e) {
			throw new DriverException(1026,e.getException().getMessage());
		}
		catch (SecurityException e) {
			throw new DriverException(1026,e.getMessage());
		}
		catch (LoginException e) {
			throw new DriverException(1026,e.getMessage());
		}
	}

	/**
	 * Returns the Subject
	*/
	public Subject getSubject() {
		return subject;
	}

	/**
	 * Logs out the Principals represented by the login
	*/
	public void logout() throws DriverException {
		try {
			loginContext.logout();
		}
		catch (LoginException e) {
			throw new DriverException(1000,e.getMessage());
		}
	}

	/*
	 * Installs the JAAS login file if one has not already been defined.
	 * The default location is the directory of the jar holding this class,
	 * or the package directory when it is not loaded from a jar.
	 */
	public void configureLoginFile() {

		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// find where this class was loaded from
				CodeSource cs = JaasLogin.class.getProtectionDomain().getCodeSource();
				String jarfile = "";
				if(cs != null) {
					if (cs.getLocation() != null) {
						jarfile =cs.getLocation().getPath();
					} else {
						jarfile = cs.toString();
					}
				}				

				StringBuilder sb = new StringBuilder();
				// decode %xx escapes of the path
				for(int i = 0; i < jarfile.length(); ) {
					if(jarfile.charAt(i) == '%') {
						i++;
						sb.append((char)((Character.digit(jarfile.charAt(i++),16) << 4) + Character.digit(jarfile.charAt(i++),16)));
					} else {
						sb.append(jarfile.charAt(i++));
					}
				}
				jarfile = sb.toString();
				boolean isJar = false;
				if(jarfile.length() > 4) {			
					isJar = jarfile.substring(jarfile.length() - 4,jarfile.length()).equalsIgnoreCase(".jar");
				}
				
				int jStart = 0;
				if(System.getProperty("os.name").indexOf("Windows") != -1) {
					jStart = 1;
				}
				int jEnd = jarfile.length();
				if(isJar) {
					jEnd = jarfile.lastIndexOf('/') + 1;
				}
				String loginDir = jarfile.substring(jStart,jEnd);
				if(!isJar) {
					// add package name 
					Package jaasPack = JaasLogin.class.getPackage();
					String packageName = jaasPack.getName();
					loginDir += packageName.replace('.','/') + '/';
				}
				String propName = "java.security.auth.login.config";
				if(System.getProperty(propName) == null)
					System.setProperty(propName, loginDir + "JDBCDriverLogin.conf");
				return null;
			}
		});
	}
}
