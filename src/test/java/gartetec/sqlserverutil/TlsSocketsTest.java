package gartetec.sqlserverutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TlsSocketsTest {
    static final String PASSWORD = java.util.UUID.randomUUID().toString();
    @TempDir
    static Path dir;
    static String trust, stranger;

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /** A PKCS12 key store holding a self-signed key pair; its certificate goes into the trust store when one is named. */
    static String keyStore(String name, String subject, String san, String trustStore) throws Exception {
        String file = dir.resolve(name + ".p12").toString();
        keytool("-genkeypair", "-keystore", file, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", name, "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "2", "-dname", subject, "-ext", san);
        if (trustStore != null) {
            String cert = dir.resolve(name + ".cer").toString();
            keytool("-exportcert", "-keystore", file, "-storepass", PASSWORD, "-alias", name, "-file", cert);
            keytool("-importcert", "-noprompt", "-keystore", trustStore, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", name, "-file", cert);
        }
        return file;
    }

    @BeforeAll
    static void keyStores() throws Exception {
        trust = dir.resolve("trust.p12").toString();
        keyStore("server", "CN=localhost, O=Test", "SAN=dns:localhost", trust);
        keyStore("nameless", "O=Nameless, C=DE", "KU=digitalSignature", trust);
        stranger = dir.resolve("stranger-trust.p12").toString();
        keyStore("stranger", "CN=localhost, O=Stranger", "SAN=dns:localhost", stranger);
    }

    /** An echo server on loopback with the key pair of the named key store. */
    static ServerSocket server(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(dir.resolve(name + ".p12").toFile()), PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        Thread echo = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    client.getInputStream().transferTo(client.getOutputStream());
                } catch (Exception e) {
                    if (server.isClosed())
                        return;
                }
            }
        });
        echo.setDaemon(true);
        echo.start();
        return server;
    }

    static Properties trusting(String trustStore, String... settings) {
        Properties p = new Properties();
        p.setProperty("TRUSTSTORE", trustStore);
        p.setProperty("TRUSTSTOREPASSWORD", PASSWORD);
        for (int i = 0; i < settings.length; i += 2)
            p.setProperty(settings[i], settings[i + 1]);
        return p;
    }

    static Socket connect(String key, Properties p) throws Exception {
        try (ServerSocket server = server(key)) {
            Socket s = TlsSockets.connectTls("localhost", server.getLocalPort(), null, true, null, p);
            s.getOutputStream().write(42);
            assertEquals(42, s.getInputStream().read());
            s.close();
            return s;
        }
    }

    static int failure(String key, Properties p) {
        return assertThrows(DriverException.class, () -> connect(key, p)).getNumber();
    }

    @Test
    void connectsWithTheTrustStoreOrWithoutValidation() throws Exception {
        connect("server", trusting(trust));
        connect("server", trusting(stranger, "VALIDATESERVERCERTIFICATE", "false"));
        assertEquals(1039, failure("server", trusting(stranger)));
        assertEquals("JdbcSecurityProvider", Security.getProviders()[0].getName());
        assertNotNull(Security.getProvider("SunJSSE"));
    }

    @Test
    void checksTheHostNameInTheCertificate() throws Exception {
        connect("server", trusting(trust, "HOSTNAMEINCERTIFICATE", "localhost"));
        connect("server", trusting(trust, "HOSTNAMEINCERTIFICATE", "#SERVERNAME#"));
        assertEquals(1045, failure("server", trusting(trust, "HOSTNAMEINCERTIFICATE", "otherhost")));
        assertEquals(1044, failure("nameless", trusting(trust, "HOSTNAMEINCERTIFICATE", "localhost")));
    }

    @Test
    void limitsProtocolsAndTakesTheSecureRandom() throws Exception {
        try (ServerSocket server = server("server")) {
            SSLSocket s = (SSLSocket) TlsSockets.connectTls("localhost", server.getLocalPort(), null, true, new String[] { "TLSv1.3" },
                trusting(trust, "CRYPTOPROTOCOLVERSION", "TLSv1.2", "SECURERANDOMALGORITHM", "SHA1PRNG", "ENABLECIPHERSUITES", "all"));
            assertArrayEquals(new String[] { "TLSv1.2" }, s.getEnabledProtocols());
            assertEquals("TLSv1.2", s.getSession().getProtocol());
            s.close();
        }
        assertEquals(1071, failure("server", trusting(trust, "CRYPTOPROTOCOLVERSION", "SSLv9")));
        assertEquals(1020, failure("server", trusting(trust, "SECURERANDOMALGORITHM", "NoSuchRandom")));
    }

    @Test
    void layersOverAPlainSocketAndTracesTheExchange() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        try (ServerSocket server = server("server")) {
            System.setErr(new PrintStream(trace, true));
            Socket s = TlsSockets.connectTls("localhost", server.getLocalPort(), new Socket("localhost", server.getLocalPort()), true, null,
                trusting(trust, "DDTDBG.PROTOCOLTRACEENABLE", "true"));
            OutputStream out = s.getOutputStream();
            out.write(0x2A);
            out.write(0x2B);
            out.write(new byte[] { 0x2C, 0x2D }, 0, 2);
            assertEquals(42, s.getInputStream().read());
            s.close();
        } finally {
            System.setErr(err);
        }
        String sent = String.join(System.lineSeparator(), "SEND 1 bytes: 2A", "SEND 1 bytes: 2B", "SEND 2 bytes: 2C 2D");
        assertTrue(trace.toString().contains(sent), trace::toString);
        assertTrue(trace.toString().contains("RECV 1 bytes: 2A"), trace::toString);
    }

    @Test
    void refusedAndUnknownHostsFail() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        final int closedPort = port;
        assertEquals(1020, assertThrows(DriverException.class, () -> TlsSockets.connectTls("localhost", closedPort, null, true, null, trusting(trust))).getNumber());
        assertEquals(1021, assertThrows(DriverException.class, () -> TlsSockets.connectTls("no-such-host.invalid", 1433, null, true, null, trusting(trust))).getNumber());
    }

    @Test
    void keyStoreCredentialsGiveCertificateAndKey() throws Exception {
        char[] keystore = dir.resolve("server.p12").toString().toCharArray();
        KeyStoreCredential credential = DriverFactory.createKeyStoreCredential(keystore, PASSWORD.toCharArray(), "server", false);
        assertEquals("RSA", credential.getPrivateKey().getAlgorithm());
        assertEquals(credential.getCertificate().getPublicKey().getAlgorithm(), "RSA");
        assertThrows(DriverException.class, () -> DriverFactory.createKeyStoreCredential(keystore, PASSWORD.toCharArray(), "nobody", false));
        char[] password = PASSWORD.toCharArray();
        DriverFactory.createKeyStoreCredential(keystore, password, "server", true);
        assertEquals(" ".repeat(PASSWORD.length()), new String(password));
    }
}
