package gartetec.sqlserverutil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;

/**
 * The certificate and private key that a key store file holds under one alias.
 */
public class KeyStoreCredential {
	private final Certificate certificate;
	private final PrivateKey privateKey;

	/**
	 * Reads the key store file that keystore names with keypassword, which also guards the key;
	 * with clear set, the password characters are overwritten once read.
	 */
	public KeyStoreCredential(char[] keystore, char[] keypassword, String cert, boolean clear) throws DriverException {
		String fileName = new String(keystore);
		String lname = fileName.toLowerCase();
		try (FileInputStream in = new FileInputStream(fileName)) {
			KeyStore ks = KeyStore.getInstance(lname.endsWith(".pfx") || lname.endsWith(".p12") ? "PKCS12" : KeyStore.getDefaultType());
			ks.load(in, keypassword);
			certificate = ks.getCertificate(cert);
			privateKey = (PrivateKey) ks.getKey(cert, keypassword);
		} catch (IOException | GeneralSecurityException | ClassCastException e) {
			throw new DriverException(1000, e.getMessage());
		} finally {
			if (clear)
				Arrays.fill(keypassword, ' ');
		}
		if (certificate == null || privateKey == null)
			throw new DriverException(1000, "no certificate and private key under " + cert);
	}

	public Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
