package gartetec.sqlserverutil;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos authentication of a connection: logs in through JaasLogin with the entry that
 * contextClass names (the default entry when null) and, as that Subject, starts a GSS context for
 * the service principal target, keeping the first token that the connection sends.
 */
public class Authenticator {
	private final byte[] token;

	public Authenticator(String contextClass, final String target) throws DriverException {
		Subject subject = new JaasLogin(contextClass).getSubject();
		try {
			token = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> {
				Oid krb5 = new Oid("1.2.840.113554.1.2.2");
				GSSManager manager = GSSManager.getInstance();
				GSSName service = manager.createName(target, new Oid("1.2.840.113554.1.2.2.1"));
				GSSContext context = manager.createContext(service, krb5, null, GSSContext.DEFAULT_LIFETIME);
				context.requestMutualAuth(true);
				return context.initSecContext(new byte[0], 0, 0);
			});
		} catch (java.security.PrivilegedActionException e) {
			throw new DriverException(1026, e.getException().getMessage());
		}
	}

	public byte[] getToken() {
		return token;
	}
}
