/*
 * Stand-in for the content server that tabcmd talks to. It is not the real server: it keeps just
 * enough state in memory for each command's result to come from its input.
 */
package com.elverel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server: serves HTTP on a loopback port and, given a keystore, HTTPS on a second one.
 * Usage: StandInServer PORT [TLSPORT KEYSTORE STOREPASS]
 */
public class StandInServer {
    /**
     * All sites, users, sessions and jobs live only in this object in memory, so unlike a real
     * server nothing survives a restart.
     */
    private final State m_state = new State();
    private final Map<String, Api> m_apis = new HashMap<>();
    private final ExecutorService m_executor = Executors.newCachedThreadPool();
    private HttpServer m_http;
    private HttpsServer m_https;

    /** One API: answers a parsed request. */
    public interface Api {
        Answer handle(Request request) throws Exception;
    }

    public StandInServer() {
        SessionApis sessionApis = new SessionApis(m_state);
        sessionApis.register(m_apis);
        new SiteApis(m_state).register(m_apis);
        new UserApis(m_state).register(m_apis);
        new ContentApis(m_state, sessionApis).register(m_apis);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.startHttp(Integer.parseInt(args[0]));
        if (args.length >= 4) {
            server.startHttps(Integer.parseInt(args[1]), args[2], args[3]);
        }
        System.out.println("Server stand-in listening on http://localhost:" + server.getHttpPort()
                + (args.length >= 4 ? " and https://localhost:" + server.getHttpsPort() : ""));
    }

    public void startHttp(int port) throws IOException {
        // Binds to the loopback address only, so unlike a real server it cannot be reached from
        // other hosts.
        m_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_http.createContext("/", this::serve);
        m_http.setExecutor(m_executor);
        m_http.start();
    }

    public void startHttps(int port, String keystore, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keyStore.load(input, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        m_https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_https.setHttpsConfigurator(new HttpsConfigurator(context));
        m_https.createContext("/", this::serve);
        m_https.setExecutor(m_executor);
        m_https.start();
    }

    public int getHttpPort() {
        return m_http.getAddress().getPort();
    }

    public int getHttpsPort() {
        return m_https.getAddress().getPort();
    }

    public void stop() {
        m_http.stop(0);
        if (m_https != null) {
            m_https.stop(0);
        }
        m_executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = Request.parse(exchange);
            // Every API runs under this one lock, so requests change the state one at a time even
            // though the thread pool accepts them concurrently.
            synchronized (m_state) {
                answer = dispatch(request);
            }
        } catch (Fail fail) {
            answer = fail.toAnswer();
        } catch (Exception exc) {
            answer = new Fail(500, "Stand-in failure: " + exc).toAnswer();
        }
        answer.headers.forEach(header -> exchange.getResponseHeaders().add(header[0], header[1]));
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(answer.body);
        }
    }

    private Answer dispatch(Request request) throws Exception {
        Api api = m_apis.get(request.path);
        if (api == null) {
            // APIs whose path carries a name or id are registered under their first segments.
            String prefix = request.path.replaceFirst("^(/[^/]+(/[^/]+)?)/.*$", "$1/*");
            api = m_apis.getOrDefault(prefix, m_apis.get(request.path.replaceFirst("^(/[^/]+)/.*$", "$1/*")));
        }
        if (api == null) {
            throw new Fail(404, "No such API: " + request.path);
        }
        if (!SessionApis.PUBLIC_PATHS.contains(request.path)) {
            request.session = m_state.sessions.get(request.cookies.get("workgroup_session_id"));
            if (request.session == null) {
                return new Answer(401, "text/plain", new byte[0]);
            }
        }
        return api.handle(request);
    }

    /** A request after the site prefix /t/NAMESPACE is taken off its path. */
    public static final class Request {
        String method;
        String path;
        String siteNamespace;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        Map<String, Multipart.Part> form = new LinkedHashMap<>();
        byte[] body;
        State.Session session;

        static Request parse(HttpExchange exchange) throws IOException {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            if (path.matches("^/t/[^/]+/.*")) {
                String[] parts = path.split("/", 4);
                request.siteNamespace = decode(parts[2]);
                path = "/" + parts[3];
            }
            request.path = decode(path).replaceAll("/+$", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    request.query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookieHeader != null) {
                for (String cookie : cookieHeader.split("[;,]")) {
                    int equals = cookie.indexOf('=');
                    if (equals > 0 && !cookie.trim().startsWith("$")) {
                        request.cookies.put(cookie.substring(0, equals).trim(),
                                cookie.substring(equals + 1).trim().replaceAll("^\"|\"$", ""));
                    }
                }
            }
            try (InputStream input = exchange.getRequestBody()) {
                request.body = input.readAllBytes();
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                request.form = Multipart.parse(request.body, contentType.replaceFirst(".*boundary=", ""));
            }
            return request;
        }

        /** Decodes a path, where a plus sign is itself. */
        private static String decode(String text) {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        /** A field of the form, else of the query string; null when absent. */
        String param(String name) {
            Multipart.Part part = form.get(name);
            return part != null ? part.text() : query.get(name);
        }

        /** Like param, but a missing or empty value is refused. */
        String required(String name) {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new Fail(400, "Missing parameter: " + name);
            }
            return value;
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(param(name));
        }

        byte[] file(String name) {
            Multipart.Part part = form.get(name);
            if (part == null) {
                throw new Fail(400, "Missing file: " + name);
            }
            return part.data;
        }
    }

    /** An answer: status, content type, body and extra headers. */
    public static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer xml(String document) {
            return new Answer(200, "text/xml; charset=utf-8", document.getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(String document) {
            return new Answer(200, "application/json; charset=utf-8", document.getBytes(StandardCharsets.UTF_8));
        }

        /** A file to save, named by its Content-Disposition. */
        static Answer file(String contentType, String filename, byte[] data) {
            Answer answer = new Answer(200, contentType, data);
            answer.header("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            return answer;
        }

        Answer header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }

    /** A refused request: answered with an error document and a 4xx status. */
    @SuppressWarnings("serial")
    public static final class Fail extends RuntimeException {
        final int status;
        final String details;

        Fail(int status, String message) {
            this(status, message, "");
        }

        Fail(int status, String message, String details) {
            super(message);
            this.status = status;
            this.details = details;
        }

        Answer toAnswer() {
            Answer answer = Answer.xml(Xml.el("error", Xml.el("message", getMessage()), Xml.el("details", details)));
            return new Answer(status, answer.contentType, answer.body);
        }
    }
}
