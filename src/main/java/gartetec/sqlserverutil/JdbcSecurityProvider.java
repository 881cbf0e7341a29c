package gartetec.sqlserverutil;

import java.security.Provider;

/**
 * The driver's security provider. It offers no services of its own, so every lookup goes on to
 * the providers after it.
 */
public class JdbcSecurityProvider extends Provider {

	public JdbcSecurityProvider() {
		super("JdbcSecurityProvider", "1.0", "JDBC driver security provider");
	}
}
