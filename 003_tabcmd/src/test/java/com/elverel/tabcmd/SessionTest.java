package com.elverel.tabcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** initialuser, login, logout, a session that carries over or is renewed, and HTTPS. */
class SessionTest extends StandInTest {
    /**
     * Same path that StandInTest.startServer puts in session.file, so it names the session that
     * commands and tests share.
     */
    private final Path m_sessionFile = s_dir.resolve("session.xml");

    @AfterEach
    void restoreSession() {
        System.setProperty("session.file", m_sessionFile.toString());
        loginAdmin();
    }

    @Test
    void initialUserCreatesAdministratorOnlyOnce() throws Exception {
        StandInServer fresh = new StandInServer();
        fresh.startHttp(0);
        try {
            String url = "http://localhost:" + fresh.getHttpPort();
            assertEquals("root", text(run("initialuser", "-s", url, "-u", "root", "-p", "pw", "--friendly",
                    "Root One"), "/user/name"));
            // Logging in with the new password proves it was stored, and the repeated initialuser
            // must then be refused by the server.
            assertEquals("root", text(run("login", "-s", url, "-u", "root", "-p", "pw"), "//user/name"));
            assertEquals("The initial administrator already exists",
                    serverRefusal("initialuser", "-s", url, "-u", "root", "-p", "pw"));
        } finally {
            fresh.stop();
        }
    }

    @Test
    void loginWithPasswordOrPasswordFile() throws Exception {
        assertEquals("admin", text(run("login", "-s", s_url, "-u", "admin", "-p", "secret"), "//user/name"));
        // The file ends in a newline, yet login with it succeeds, so the trailing line break is
        // not taken as part of the password.
        String passwordFile = file("password.txt", "secret\n");
        assertEquals("admin", text(run("login", "-s", s_url, "-u", "admin", "--password-file", passwordFile),
                "//user/name"));
        // A wrong password surfaces as a ReportableException from tabcmd, not as a
        // ResponseException.
        assertEquals("Invalid user name or password", refusal("login", "-s", s_url, "-u", "admin", "-p", "wrong"));
    }

    @Test
    void loginToSiteOnlyForMembers() throws Exception {
        run("createsite", "Team", "--url", "team");
        // The users are created while admin is on Default, so eve exists on the server but is not
        // a member of team.
        run("createusers", file("eve.csv", "eve,evepw\n"), "--role", "Viewer");
        assertEquals("/t/team", text(run("login", "-s", s_url, "-u", "admin", "-p", "secret", "-t", "team"),
                "//user/site_prefix"));
        String refusal = refusal("login", "-s", s_url, "-u", "eve", "-p", "evepw", "-t", "team");
        assertTrue(refusal.startsWith("The user is not a member of site team."), refusal);
        // The refusal also lists the sites eve does belong to; Default shows an empty ID.
        assertTrue(refusal.contains("Site 'Default' (ID: )"), refusal);
    }

    @Test
    void loginWithoutServerOnNewSession() {
        // A session file that does not exist yet leaves no stored server to fall back on, so
        // --server becomes required.
        System.setProperty("session.file", s_dir.resolve("new-session.xml").toString());
        assertEquals("Missing arguments: --server", refusal("login", "-u", "admin", "-p", "secret"));
    }

    @Test
    void sessionCarriesOverUnlessNoCookie() {
        loginAdmin();
        // listsites without -s or -p works only because the saved session supplies the server and
        // credentials.
        assertEquals("Default", text(run("listsites"), "/sites/site/name"));
        run("login", "-s", s_url, "-u", "admin", "-p", "secret", "--no-cookie");
        // With --no-cookie the login leaves no session file behind.
        assertFalse(Files.exists(m_sessionFile));
    }

    @Test
    void logoutEndsSession() {
        loginAdmin();
        run("logout");
        // After logout no session remains, and listsites has no password either.
        assertTrue(refusal("listsites").startsWith("No password given"));
    }

    @Test
    void loginOverHttps() throws Exception {
        Path keystore = s_dir.resolve("standin.p12");
        // keytool from the running JDK writes a self-signed RSA key for CN=localhost; the exit
        // code must be 0 before HTTPS is started.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        s_server.startHttps(0, keystore.toString(), "changeit");
        String url = "https://localhost:" + s_server.getHttpsPort();
        // --no-certcheck is needed because the certificate is self-signed.
        assertEquals("admin", text(run("login", "-s", url, "--no-certcheck", "-u", "admin", "-p", "secret"),
                "//user/name"));
        // DHE is disabled on top of the platform's list, not in its place.
        assertTrue(Security.getProperty("jdk.tls.disabledAlgorithms").matches("SSLv3, .*, DHE"));
        // Without --no-certcheck, logout sends the session to no server whose certificate fails.
        assertNull(run("logout").getResponseCode());
    }

    @Test
    void sessionFollowsServerThatMovedPermanently() throws Exception {
        HttpServer moved = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path is answered with 301 to the same path on s_url; length -1 sends no body.
        moved.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", s_url + exchange.getRequestURI());
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        moved.start();
        try {
            loginAdmin();
            String oldUrl = "http://localhost:" + moved.getAddress().getPort();
            // Rewrites the saved session so that it points at the redirecting server.
            Files.writeString(m_sessionFile, Files.readString(m_sessionFile).replace(s_url, oldUrl));
            assertEquals("Default", text(run("listsites", "-p", "secret"), "/sites/site/name"));
            // A later listsites goes straight to s_url, so the redirect target was written back
            // into the session.
            assertEquals(s_url + "/list/sites", run("listsites").getUrl().toString());
        } finally {
            moved.stop(0);
        }
    }

    @Test
    void expiredSessionIsRenewedOnItsSiteWithPassword() throws Exception {
        String sam = file("sam.csv", "sam,sampw\n");
        run("createsite", "Renewed", "--url", "renewed");
        run("createusers", sam);
        run("login", "-s", s_url, "-u", "admin", "-p", "secret", "-t", "renewed");
        run("createsiteusers", sam, "--role", "Viewer");
        System.setProperty("session.file", s_dir.resolve("sam-session.xml").toString());
        run("login", "-s", s_url, "-u", "sam", "-p", "sampw", "-t", "renewed");
        int port = s_server.getHttpPort();
        // A new StandInServer on the same port keeps the stored URLs valid but knows none of the
        // old sessions, so they count as expired.
        s_server.stop();
        s_server = new StandInServer();
        s_server.startHttp(port);
        // Using another session file keeps the setup of the new server from overwriting the saved
        // admin and sam sessions; sam is recreated but is not added to renewed.
        System.setProperty("session.file", s_dir.resolve("other-session.xml").toString());
        run("initialuser", "-s", s_url, "-u", "admin", "-p", "secret");
        run("createsite", "Renewed", "--url", "renewed");
        run("createusers", sam);
        System.setProperty("session.file", m_sessionFile.toString());
        // --no-prompt makes the expired session fail instead of asking for a password.
        assertEquals("The session has expired; log in again", refusal("listsites", "--no-prompt"));
        run("listsites", "-p", "secret");
        // With the password, the session was renewed on renewed, the site it was on.
        assertEquals("/t/renewed/list/sites", run("listsites").getUrl().getPath());
        // sam is no longer in the site, so the renewal falls back to the default site.
        System.setProperty("session.file", s_dir.resolve("sam-session.xml").toString());
        run("listsites", "-p", "sampw");
        assertEquals("/list/sites", run("listsites").getUrl().getPath());
    }
}
