package com.elverel.tabcmd;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.standin.StandInServer;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs tabcmd as its main does, against a server stand-in started in-process with a first
 * administrator "admin" (password "secret") logged in; the session is kept in a file.
 */
abstract class StandInTest {
    /**
     * One directory for all tests of a class, since the server and session file are static too.
     */
    @TempDir
    static Path s_dir;
    static StandInServer s_server;
    static String s_url;

    @BeforeAll
    static void startServer() throws Exception {
        s_server = new StandInServer();
        s_server.startHttp(0);
        s_url = "http://localhost:" + s_server.getHttpPort();
        // Must be set before the first run, since tabcmd keeps its session in this file.
        System.setProperty("session.file", s_dir.resolve("session.xml").toString());
        // Also logs admin in, so tests start with a session on the default site.
        run("initialuser", "-s", s_url, "-u", "admin", "-p", "secret");
    }

    @AfterAll
    static void stopServer() {
        s_server.stop();
    }

    static HttpRequest run(String... args) {
        // A new Tabcmd for each command, so only the session file carries state between commands.
        return new Tabcmd().run(args);
    }

    static void loginAdmin() {
        run("login", "-s", s_url, "-u", "admin", "-p", "secret");
    }

    /** The message of the error that tabcmd reports itself, before or after talking to the server. */
    static String refusal(String... args) {
        return assertThrows(ReportableException.class, () -> run(args)).getMessage();
    }

    /** The server's message for a request that it refused. */
    static String serverRefusal(String... args) {
        // The request inside the exception holds the server's error response.
        return HttpUtils.getErrorMessageFromResponse(assertThrows(ResponseException.class, () -> run(args)).getRequest());
    }

    static String text(HttpRequest request, String xpath) {
        return request.getXMLResponse().selectSingleNode(xpath).getText();
    }

    static String file(String name, String content) throws IOException {
        // Overwrites any earlier file of that name and returns its path.
        return Files.writeString(s_dir.resolve(name), content).toString();
    }
}
