package gartetec.sqlserverutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A KDC on loopback; the user's ticket goes into the cache that KRB5CCNAME names (set by the build).
 */
class KerberosLoginTest {
    static final String REALM = "EXAMPLE.COM";
    static final String USER = "alice@" + REALM;
    static final String SERVICE = "MSSQLSvc/localhost@" + REALM;
    static SimpleKdcServer kdc;

    @BeforeAll
    static void startKdc(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.toFile());
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        String password = UUID.randomUUID().toString();
        kdc.createPrincipal(USER, password);
        kdc.createPrincipal(SERVICE, UUID.randomUUID().toString());

        Path krb5 = dir.resolve("krb5.conf");
        Files.writeString(krb5, "[libdefaults]\n default_realm = " + REALM + "\n udp_preference_limit = 1\n"
            + "[realms]\n " + REALM + " = {\n  kdc = localhost:" + port + "\n }\n");
        System.setProperty("java.security.krb5.conf", krb5.toString());
        KrbClient client = kdc.getKrbClient();
        client.storeTicket(client.requestTgt(USER, password), new File(System.getenv("KRB5CCNAME")));
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    @Test
    void logsInFromTheTicketCacheAndOut() throws Exception {
        JaasLogin login = new JaasLogin(null);
        Subject subject = login.getSubject();
        assertEquals(new KerberosPrincipal(USER), subject.getPrincipals(KerberosPrincipal.class).iterator().next());
        assertEquals(1, subject.getPrivateCredentials(KerberosTicket.class).size());
        login.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials(KerberosTicket.class).isEmpty());
        assertEquals(1026, assertThrows(DriverException.class, () -> new JaasLogin("NO_SUCH_ENTRY")).getNumber());
    }

    @Test
    void authenticatorGivesTheFirstTokenForTheService() throws Exception {
        byte[] token = DriverFactory.createAuthenticator(null, SERVICE).getToken();
        assertEquals(0x60, token[0] & 0xFF);
        assertTrue(new String(token, StandardCharsets.ISO_8859_1).contains("MSSQLSvc"));
        assertThrows(DriverException.class, () -> DriverFactory.createAuthenticator(null, "MSSQLSvc/nowhere@" + REALM));
    }

    @Test
    void javaBefore14IsRefused() {
        String version = System.getProperty("java.version");
        try {
            System.setProperty("java.version", "1.8.0_392");
            assertEquals(1.8f, JavaVersion.version());
            System.setProperty("java.version", "1.3.1_20");
            assertEquals(1036, assertThrows(DriverException.class, () -> DriverFactory.createAuthenticator(null, SERVICE)).getNumber());
        } finally {
            System.setProperty("java.version", version);
        }
        assertEquals(Runtime.version().feature(), (int) JavaVersion.version());
    }
}
