package gartetec.sqlserverutil;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Finds security services by type and algorithm.
 */
public class SecurityProviderRegistry {

	/**
	 * SECURERANDOM gives the SecureRandom of that algorithm.
	 */
	public static Object lookup(String type, String algorithm) throws DriverException {
		try {
			if (type.equalsIgnoreCase("SECURERANDOM"))
				return SecureRandom.getInstance(algorithm);
		} catch (GeneralSecurityException e) {
			throw new DriverException(1000, e.getMessage());
		}
		throw new DriverException(1000, type + " " + algorithm);
	}
}
