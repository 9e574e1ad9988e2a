/*
 * Keeps one client's authenticated connection to a server and sends every HTTP request through it.
 * Requests are built with a shared cookie jar, language settings, session and CSRF cookies, a
 * timeout and TLS setup, and then run by execute. execute handles redirects and 401 responses by
 * logging in again and repeating the request. Login fetches auth info, encrypts the password with
 * the key it carries, posts it, and stores the session id, tokens and site fields in SessionData,
 * which is checkpointed to the session file. A single SSLContext is built lazily on the first
 * HTTPS request and then reused.
 */
package com.elverel.tabcmd.session;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.sun.jna.Platform;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.productversion.ProductVersion;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.EncryptionUtils;
import com.elverel.tabcmd.RedirectException;
import com.elverel.tabcmd.RedirectToSSLException;
import com.elverel.tabcmd.ResponseException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpDeleteRequest;
import com.elverel.tabcmd.http.HttpGetRequest;
import com.elverel.tabcmd.http.HttpMultipartPostRequest;
import com.elverel.tabcmd.http.HttpPostRequest;
import com.elverel.tabcmd.http.HttpPutRequest;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.xmlmodels.ApiData;

import java.io.BufferedInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * All state lives in the SessionData and a few fields, so one instance should serve a whole run: a
 * second instance has its own cookie jar, SSL context and login flag.
 */
public class Session {

    private final Log m_logger = LogFactory.getLog(getClass());
    /**
     * HTTP 307 Temporary Redirect, which HttpURLConnection has no constant for; execute treats it
     * like 302.
     */
    private static final int HTTP_MOVED_TEMP_USE_ORIGINAL_METHOD = 307;
    private static final String S_LINUX_RHEL_CA_FILE = "/etc/pki/ca-trust/extracted/java/cacerts";
    private static final String S_LINUX_DEB_CA_FILE = "/etc/ssl/certs/java/cacerts";
    /**
     * Null when the environment variable is unset; getCAFile drops null entries before checking
     * which files exist.
     */
    private static final String S_LINUX_TABCMD_ENV_CA_FILE = System.getenv("TABCMD_CACERTS");
    private static final String S_LINUX_TABCMD_HOME_CA_FILE = System.getenv("HOME") + "/.tableau/tabcmd/cacerts";
    private static final String S_LINUX_CLIENT_CA_FILE = System.getenv("HOME") + "/.tableau/tabcmd/openssl/mykeystore.jks";
    /**
     * Read by getSSLContext, offered for creation by storePwdInFile after a login, and deleted by
     * createRequest when the keystore password turns out to be wrong.
     */
    private static final String S_LINUX_KEYSTORE_PWD_FILE = System.getenv("HOME") + "/.tableau/tabcmd/keystorepwd.txt";

    private LocalizedString m_i18n;

    private SessionOptions m_sessionOptions;
    private SessionData m_sessionData;

    /**
     * True only after login() completes a full authentication in this process, and reset by
     * logout. A resumed session that login returns early for leaves it false, so execute may still
     * re-login on a 401.
     */
    private boolean m_loggedIn;
    /**
     * Built once by getSSLContext; later changes to cert checking or certificate use do not reach
     * an already built context.
     */
    private SSLContext m_sslContext = null;
    /**
     * Kept after the keystore is opened so storePwdInFile can offer to save it once login
     * succeeds.
     */
    private String m_keystorePassword = null;
    /**
     * Passed to every request, including copies made for retries, so cookies the server sets carry
     * over to later requests.
     */
    private CookieManager m_cookieManager = null;
    /**
     * When true, the Accept-Language header is blanked and the "language" parameter is removed, so
     * the server picks its own language.
     */
    private boolean m_useServerLanguageSettings = false;

    public enum RequestType { GET, POST, MULTIPARTPOST, PUT, DELETE }

    /**
     * parseCommandLine receives the SessionData so it can write the parsed options into it; nobody
     * is logged in until login() runs.
     */
    public Session(String sessionFile, CommandLine commandLine) {
        m_i18n = LocalizedString.getInstance("com/elverel/tabcmd/tabcmd_messages");
        m_sessionOptions = new SessionOptions();
        m_sessionData = new SessionData(sessionFile);
        m_cookieManager = new CookieManager();

        m_sessionOptions.parseCommandLine(m_sessionData, commandLine);
        m_loggedIn = false;
    }

    /**
     * Returns the flags the user still has to supply, and as a side effect fills in the OS user
     * name when none is set. Example: no password, no prompt, no certificate and a server set
     * gives ["--password"]. Certificate login needs neither username nor password.
     */
    public List<String> checkForMissingLoginArgs() {
        List<String> missingArgs = new ArrayList<>();

        // If username is not provided, default to the OS username
        if (m_sessionData.getUsername() == null && !m_sessionData.getUseCertificate()) {
            String username = System.getProperty("user.name");
            m_sessionData.setUsername(username);
            m_logger.info(m_i18n.getString("session.inferred_username", username));
        }

        // If password is not provided, require that the user input interactively
        if (m_sessionData.getPassword() == null && !m_sessionData.getPasswordPrompt() && !m_sessionData.getUseCertificate()) {
            missingArgs.add("--password");
        }

        if (m_sessionData.getBaseUrl() == null) {
            missingArgs.add("--server");
        }
        return missingArgs;
    }

    /**
     * Sent on each request; it combines the product version and build numbers with the JVM's
     * os.name and os.version properties.
     */
    private String getUserAgent() {
        StringBuilder b = new StringBuilder();
        b.append("Tabcmd/")
                .append(ProductVersion.getVersionString())
                .append(", Build ")
                .append(ProductVersion.getBuildString())
                .append("; OS ")
                .append(System.getProperty("os.name"))
                .append(", version ")
                .append(System.getProperty("os.version"));
        return b.toString();
    }

    private void setConnectionLanguageSettings(HttpRequest conn) {
        if(m_useServerLanguageSettings) {
            // Override the language header from the HttpRequest instance
            // To enable server language by default
            conn.setRequestProperty("Accept-Language", "");
        } else {
            // toLanguageTag gives the hyphenated form, such as "en-US", while the URL and body
            // parameters below use Locale.toString, which gives "en_US".
            conn.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
        }
    }

    /**
     * Runs on every new or copied request before it connects, so a copy made after a re-login
     * picks up the new session id and CSRF token. Building the SSL context here can prompt for a
     * keystore password on the first HTTPS request.
     */
    private void setCommonRequestSettings(HttpRequest conn) throws
        NoSuchAlgorithmException, UnrecoverableKeyException,
        KeyManagementException, KeyStoreException, CertificateException, IOException {

        setConnectionLanguageSettings(conn);
        String userAgent = getUserAgent();
        conn.setRequestProperty("User-Agent", userAgent);
        // No session id before the first auth response; the request then goes out without the
        // cookie.
        if (m_sessionData.getSessionId() != null) {
            conn.addCookie("workgroup_session_id", m_sessionData.getSessionId());
        }
        String csrfToken = m_sessionData.getCsrfToken();
        if (csrfToken != null) {
            // The CSRF token is sent both as a cookie and as a header, so the server can compare
            // the two values.
            conn.addCookie("XSRF-TOKEN", csrfToken);
            conn.setRequestProperty("X-XSRF-TOKEN", csrfToken);
        }
        conn.setTimeout(m_sessionData.getTimeoutInSec());
        // Redirects are handled by execute and handleRedirect rather than the connection, so that
        // 3xx codes can move the base URL or trigger a re-login.
        conn.setInstanceFollowRedirects(false);
        if (conn.isHTTPS()) {
            conn.setupHTTPS(getSSLContext(), m_sessionData.getCertcheck());
        }
    }

    private void setDefaultLanguageStringParams(StringParams defaultStringParams) {
        if(m_useServerLanguageSettings) {
            // If default language, remove the param from the request
            defaultStringParams.remove("language");
        } else {
            // Locale.toString form, for example "en_US" for a US English default locale.
            defaultStringParams.putStringPart("language", Locale.getDefault().toString());
        }
    }

    private void setDefaultLanguageDataParams(DataParams defaultDataParams) {
        if(m_useServerLanguageSettings) {
            // If default language, remove the param from the request
            defaultDataParams.remove("language");
        } else {
            defaultDataParams.putStringPart("language", Locale.getDefault().toString());
        }
    }

    public StringParams getDefaultUrlParams() {
        StringParams defaultStringParams = new StringParams();
        setDefaultLanguageStringParams(defaultStringParams);
        return defaultStringParams;
    }

    /**
     * Default body parts are the language and the stored authenticity token. With server language
     * on, only the token remains.
     */
    public DataParams getDefaultBodyParams() {
        DataParams defaultDataParams = new DataParams();
        setDefaultLanguageDataParams(defaultDataParams);
        defaultDataParams.putStringPart("authenticity_token", m_sessionData.getAuthenticityToken());
        return defaultDataParams;
    }

    /**
     * True only when SessionData holds API data for this entry; getApiUrl otherwise falls back to
     * the enum's default URL.
     */
    public boolean doesApiUrlExist(ServerApi serverApi) {
        return (m_sessionData.getApiData(serverApi) != null);
    }

    /**
     * Creates a request object for the specific {@link RequestType} object.
     * The Session URL parameters and local cache will be used to fill in the API URL based on the
     * Session's {@link SessionData}.
     *
     * @param requestType  The type of HTTP request
     * @param serverApi    used to compose the URL for the request
     * @param urlParams    parameters on the query string
     * @param bodyParams   parameters to add to the multi-part entity
     * @param args         arguments to the server API's URL
     * @return the request
     */
    public HttpRequest createRequest(RequestType requestType, ServerApi serverApi,
                                     StringParams urlParams, DataParams bodyParams, String... args) {
        // Each element of args fills the next format specifier in the API's URL template.
        return createRequest(requestType, getApiUrl(serverApi, args), urlParams, bodyParams);
    }

    /**
     * Create the request object for the specific RequestType objects
     *
     * @param relativeUrl: the part of the url to be concatenated with the server prefix
     * @param urlParams:   parameters on the query string
     * @param bodyParams:  parameters to add to the multi-part entity
     * @return the request
     */

    public HttpRequest createRequest(RequestType requestType, String relativeUrl,
                                     StringParams urlParams, DataParams bodyParams) {
        URL url;
        try {
            // The site prefix stored at login is inserted between the server base URL and the
            // relative path, so site-scoped APIs reach the current site.
            url = HttpUtils.composeUrl(m_sessionData.getBaseUrl(), m_sessionData.getSitePrefix(), relativeUrl);
            return createRequestInternal(requestType, url, urlParams, bodyParams);
        } catch (URISyntaxException | IOException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyManagementException | KeyStoreException
                | CertificateException exc) {
            // On Linux a wrong keystore password shows up here, from the key manager setup, as
            // UnrecoverableKeyException. The saved password file is removed so the next run
            // prompts again instead of failing the same way. Every other failure is wrapped in a
            // runtime exception.
            if (Platform.isLinux() && exc instanceof UnrecoverableKeyException) {
                File pwdFile = new File(S_LINUX_KEYSTORE_PWD_FILE);
                if (pwdFile.exists()) {
                    //delete
                    pwdFile.delete();
                    m_logger.info(m_i18n.getString("session.keystore.pwdfile_remove"));
                }
                throw new ReportableException(m_i18n.getString("session.errors.invalid_keystore_password"));

            } else {
                throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(908053501),
                        TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
            }
        }

    }

    /**
     * Like createRequest but passes an empty site prefix, so the path is resolved against the
     * server root rather than the current site.
     */
    public HttpRequest createVizqlRequest(RequestType requestType, String relativeUrl,
                                          StringParams urlParams, DataParams bodyParams) {
        try {
            URL url = HttpUtils.composeUrl(m_sessionData.getBaseUrl(), "", relativeUrl);
            return createRequestInternal(requestType, url, urlParams, bodyParams);

        } catch (URISyntaxException | IOException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyManagementException | KeyStoreException
                | CertificateException exc) {

            throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(355190628),
                    TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
        }
    }

    /**
     * Chooses the request class from the type, attaches the shared cookie manager and an optional
     * proxy, and then applies the common settings.
     */
    HttpRequest createRequestInternal(RequestType requestType, URL url, StringParams urlParams,
                                      DataParams bodyParams) throws IOException, URISyntaxException, UnrecoverableKeyException,
        KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException {

        HttpRequest request;

        // check whether GET/DELETE has body parameter
        if (bodyParams != null && (requestType == RequestType.GET || requestType == RequestType.DELETE)) {
            throw new IllegalArgumentException("'get' and 'delete' requests cannot have body parameters");
        }

        // Built from the session's proxy host and port.
        Proxy proxy = HttpUtils.createProxy(m_sessionData.getProxyHost(), m_sessionData.getProxyPort());

        switch (requestType) {
            case GET:
                request =  new HttpGetRequest(m_cookieManager, url, proxy, urlParams);
                break;
            case MULTIPARTPOST:
                request =  new HttpMultipartPostRequest(m_cookieManager, url, proxy, urlParams, bodyParams);
                break;
            case POST:
                // If request body contains multi-part entity, send multi-part POST request
                if (bodyParams != null && bodyParams.size() > 1) {
                    request =  new HttpMultipartPostRequest(m_cookieManager, url, proxy, urlParams, bodyParams);
                } else {
                    request =  new HttpPostRequest(m_cookieManager, url, proxy, urlParams, bodyParams);
                }
                break;
            case PUT:
                request =  new HttpPutRequest(m_cookieManager, url, proxy, urlParams, bodyParams);
                break;
            case DELETE:
                request =  new HttpDeleteRequest(m_cookieManager, url, proxy, urlParams);
                break;
            // Unreachable with the current enum values; it throws if a new RequestType is added
            // without a case here.
            default:
                throw new NotImplementedException("Unsupported request method: '" + requestType.toString() + "' found.");
        }

        setCommonRequestSettings(request);
        return request;
    }

    /**
     * Chooses key managers (client certificate or defaults) and trust managers (a CA store or the
     * else branch), then caches the TLS context in m_sslContext. Later calls return the cached
     * context unchanged.
     */
    private SSLContext getSSLContext() throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {

        if (m_sslContext == null) {
            KeyManager[] keyManagers;
            if (m_sessionData.getUseCertificate()){
                // get the client keystore
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                KeyStore ks = null;
                if (Platform.isWindows()) {
                    // The current Windows user's personal certificate store; such stores are
                    // loaded with null stream and password.
                    ks = KeyStore.getInstance("Windows-MY");
                    ks.load(null, null);
                    kmf.init(ks, null);
                } else {
                    File pwdFile = new File(S_LINUX_KEYSTORE_PWD_FILE);
                    // A readable password file takes priority over prompting; without one, a run
                    // with no console such as a script fails with a message.
                    if (pwdFile.canRead()) {
                        m_keystorePassword = FileUtils.readFileToString(pwdFile, StandardCharsets.UTF_8);
                    } else { // no password file, so prompt for the keystore password
                        Console console = System.console();

                        if (console == null){
                            throw new ReportableException(m_i18n.getString("session.errors.script_no_password"));
                        }

                        char[] pwdBytes = console.readPassword(m_i18n.getString("session.keystore.password") + " ");
                        m_keystorePassword = (pwdBytes != null) ? new String(pwdBytes) : null;
                    }

                    // Strip a trailing line break, e.g. from the password file
                    String cleanString = StringUtils.chomp(m_keystorePassword);

                    // create jks keystore
                    File file = new File(S_LINUX_CLIENT_CA_FILE);
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    ks = KeyStore.getInstance("jks");
                    // The keystore is loaded without a password, which skips the integrity check;
                    // the password is used only to recover the private key in kmf.init.
                    ks.load(bis, null);
                    kmf.init(ks, cleanString.toCharArray());
                }

                // environments initialized with defaults
                keyManagers = kmf.getKeyManagers();
                // The first X509 key manager is wrapped in CertificateChooser and the others are
                // dropped. If there is none, the factory's managers are used as they are.
                for (KeyManager keyManager : keyManagers)
                    if (keyManager instanceof X509KeyManager) {
                        keyManagers = new KeyManager[] { new CertificateChooser(m_i18n, (X509KeyManager) keyManager) };
                        break;
                    }

            } else {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(null, null); // use default keystore only
                keyManagers = kmf.getKeyManagers(); // environments initialized with defaults
            }

            TrustManager[] trustManagers;
            // With cert checking on, Windows uses the OS root store and other systems use the
            // first CA file that getCAFile finds.
            if (m_sessionData.getCertcheck()) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyStore ks = null;

                if (Platform.isWindows()) {
                    // Access the Windows CA store when running tabcmd.exe
                    ks = KeyStore.getInstance("WINDOWS-ROOT");
                    ks.load(null, null);
                } else {
                    File file = getCAFile();
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                    ks = KeyStore.getInstance("JKS");
                    ks.load(bis, null);
                }

                tmf.init(ks);
                trustManagers = tmf.getTrustManagers();
            } else {
                trustManagers = new TrustManager[] {
                    new X509TrustManager() {
                        @Override public X509Certificate[] getAcceptedIssuers() { return null; }
                        @Override public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
                        @Override public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
                    }
                };
            }

            // init the ssl context with the following params
            m_sslContext = SSLContext.getInstance("TLS");
            m_sslContext.init(keyManagers, trustManagers, null);
        }
        return m_sslContext;
    }

    /**
     * Builds a copy with fresh default URL params, so the current language setting applies.
     * redirectUrl is passed through to copy; retryAfterLogin passes null. The common settings are
     * reapplied so the copy carries the latest session cookie and CSRF token.
     */
    private HttpRequest copyRequest(HttpRequest request, URL redirectUrl) {
        try {
            HttpRequest newRequest = request.copy(getDefaultUrlParams(), redirectUrl);
            setCommonRequestSettings(newRequest);
            return newRequest;
        } catch (URISyntaxException | IOException | NoSuchAlgorithmException
                | UnrecoverableKeyException | KeyManagementException | KeyStoreException
                | CertificateException exc) {

            throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(335644954),
                    TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
        }
    }

    /**
     * Session and/or certificate expired -- attempt to renegotiate
     *
     * @param request:     the request to repeat after logging in again
     * @return: The result of the repeated request
     */
    private HttpRequest retryAfterLogin(HttpRequest request) {
        List<String> missingArgs = checkForMissingLoginArgs();
        if (!missingArgs.isEmpty()) {
            throw new ReportableException(m_i18n.getString("session.errors.session_expired"));
        }

        m_logger.info(m_i18n.getString("session.session_expired_login"));

        // logout clears the session id first; otherwise login() would see a still-valid session
        // and return without authenticating.
        logout();

        m_logger.info(m_i18n.getString("session.retrying_task"));
        login();
        // The repeat runs with autoLogin off, so a further 401 or sign-in redirect throws instead
        // of looping.
        return execute(copyRequest(request, null), false);
    }

    /**
     * Allows one automatic re-login on a 401 or a redirect to the sign-in page.
     */
    public HttpRequest execute(HttpRequest request) {
        return execute(request, true);
    }

    /**
     * Execute the request
     * All client request failures should originate here:
     * manual login is triggered, ReportableExceptions, and tabcmd status codes
     *
     * @param request
     * @return
     */
    public HttpRequest execute(HttpRequest request, boolean autoLogin) {
        m_logger.debug("Connecting to url (" + request.getRequestMethod() + "): " + request.getUrl().toString());
        request.connect();
        int responseCode = request.getResponseCode();
        switch (responseCode) {
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_ACCEPTED:
                return request;

            //  These redirect codes send redirect parameter as part of the getResponseHeader.
            case HttpURLConnection.HTTP_MOVED_PERM:
                return handleRedirect(request, autoLogin, true);
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HTTP_MOVED_TEMP_USE_ORIGINAL_METHOD:
                return handleRedirect(request, autoLogin, false);

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // A 401 is retried only when autoLogin is on and this process has not yet logged
                // in. Example: an expired session resumed from the file gives a 401 with
                // m_loggedIn false, so a re-login follows. A 401 right after a fresh login throws.
                if (!autoLogin || m_loggedIn) {
                    throw new ResponseException(request);
                }
                return retryAfterLogin(request);

            default:
                throw new ResponseException(request);
        }
    }

    private HttpRequest handleRedirect(HttpRequest request, boolean autoLogin, boolean permanent) {
        String redirLocation = request.getRedirectLocation();
        if (redirLocation == null) {
            throw new ReportableException(m_i18n.getString("session.errors.no_redirect_found"));
        }
        m_logger.info("redirecting to " + redirLocation);

        URL redirectUrl;
        try {
            redirectUrl = new URL(redirLocation);
        } catch (MalformedURLException exc) {
            throw new ReportableException(m_i18n.getString("session.errors.invalid_redirect", redirLocation));
        }

        if (permanent) {
            // The site has changed its own server URL. Log out and re-login there, then repeat the
            // request at its new address.
            String baseUrl = String.format("%s://%s", redirectUrl.getProtocol(), redirectUrl.getAuthority());
            m_sessionData.setBaseUrl(baseUrl);
            logout();
            HttpRequest loginRequest = login();
            // If the redirected request was the login POST itself, login() has just repeated it,
            // so that result is returned rather than posting again.
            if (request.getUrl().getPath().endsWith(m_sessionData.getApiData(ServerApi.LOGIN).getUrl())) {
                return loginRequest;
            }
            return execute(copyRequest(request, redirectUrl), false);
        }

        // True only for a plain http request redirected to an https location.
        boolean toSsl = request.getUrl().getProtocol().equalsIgnoreCase("http") && redirectUrl.getProtocol().equalsIgnoreCase("https");
        // A redirect to a sign-in path means the server wants authentication. With autoLogin the
        // request is repeated after a re-login. Without it, an http to https redirect of the auth
        // request becomes RedirectToSSLException, which setAuthDataAndGetEncryptedPassword
        // catches. Every other sign-in redirect is an error.
        if (isValidRedirectUrl(redirectUrl.getPath())) {
            if (autoLogin) {
                // The session may have expired. Re-login to the server.
                return retryAfterLogin(request);
            }

            if (request.getUrl().getPath().endsWith(ServerApi.AUTH.getDefaultUrl()) && toSsl) {
                throw new RedirectToSSLException(redirectUrl, request);
            } else {
                throw new ReportableException(m_i18n.getString("session.errors.auth_required"));
            }
        } else {
            if (redirectUrl.getProtocol().equalsIgnoreCase("https")) {
                // Redirected to https: try again with the new base url.
                try {
                    // The empty file argument drops the path; a port of -1 (none in the redirect)
                    // leaves the port out of the string, so the base URL uses the scheme's default
                    // port.
                    URL newBaseUrl = new URL("https", redirectUrl.getHost(), redirectUrl.getPort(), "");
                    m_sessionData.setBaseUrl(newBaseUrl.toString());
                } catch (MalformedURLException exc) {
                    throw new ReportableException(m_i18n.getString("session.errors.invalid_redirect", redirLocation));
                }

                HttpRequest newRequest = copyRequest(request, redirectUrl);
                return execute(newRequest, false);
            } else {
                // A non-https redirect that is not to a sign-in page is passed to the caller with
                // the target URL and original request.
                throw new RedirectException(redirectUrl, request);
            }
        }
    }

    @VisibleForTesting
    public boolean isValidRedirectUrl(String redirectUrl) {
        return redirectUrl.matches("^(/t/[^/]+|.*/api/web/v1)?/auth(/signin){0,1}.*");
    }

    /**
     * Prefers the URL the server reported for this API and falls back to the enum default. Null in
     * both means the server does not support the command.
     */
    private String getApiUrl(ServerApi serverApi, String... args) {
        ApiData apiData = m_sessionData.getApiData(serverApi);
        String url = (apiData == null) ? serverApi.getDefaultUrl() : apiData.getUrl();
        if (url == null) {
            throw new ReportableException(m_i18n.getString("session.errors.unsupported_command"));
        }
        // A template with more specifiers than args makes String.format throw
        // MissingFormatArgumentException; extra args are ignored.
        return String.format(url, (Object[])args);
    }

    /**
     * Calls the server only when a valid session exists. Tokens are cleared and the file
     * checkpointed whether or not that call succeeded. Returns null when there was no valid
     * session; otherwise it returns the logout request even if running it failed.
     */
    public HttpRequest logout() {
        HttpRequest request = null;
        if (m_sessionData.isValid()) {
            try {
                request = createRequest(RequestType.GET, ServerApi.LOGOUT, null, null);
                request = execute(request, false);
                request.getResponseString();
            } catch (RuntimeException exc) {
                // Ignore logout failures.
                m_logger.info(m_i18n.getString("session.logout"));
            }
            m_sessionData.setSessionId(null);
            m_sessionData.setCsrfToken(null);
            m_sessionData.setAuthenticityToken(null);
            m_sessionData.checkpointSessionFile();
        }
        m_loggedIn = false;
        return request;
    }

    public String setAuthDataAndGetEncryptedPassword() {
        StringParams urlParams = getDefaultUrlParams();
        // The client's API version is sent so the server can answer in that version;
        // verifyApiVersionCompatibility checks the reply below.
        urlParams.putStringPart("api", ServerApi.getApiVersion());
        urlParams.putStringPart("format", "xml");
        // Add parameter for client type
        urlParams.putStringPart("client_type", "tabcmd");

        HttpRequest request = createRequest(RequestType.GET, ServerApi.AUTH, urlParams, null);
        try {
            request = execute(request, false);
        } catch (RedirectToSSLException exc) {
            // The base URL becomes the full redirect URL, and the auth request is rebuilt and sent
            // once more; a second redirect is not caught here.
            m_sessionData.setBaseUrl(exc.getRedirectUrl().toString());
            request = createRequest(RequestType.GET, ServerApi.AUTH, urlParams, null);
            request = execute(request, false);
        }
        Document doc = request.getXMLResponse();

        m_sessionData.verifyApiVersionCompatibility(doc);
        // Fills SessionData's API table from the response, which later getApiUrl and
        // doesApiUrlExist calls read.
        m_sessionData.readAuthResponseToApi(doc);

        // The session id and CSRF token from this pre-login response are stored so the login POST
        // carries them.
        m_sessionData.setSessionId(getSessionId(request));
        m_sessionData.setCsrfToken(getCsrfToken(request));

        // Update the session data
        if (doc.selectSingleNode("/authinfo/authenticity_token") != null) {
            m_sessionData.setAuthenticityToken(doc.selectSingleNode("/authinfo/authenticity_token").getText());
        }
        String modulusString = doc.selectSingleNode("/authinfo/modulus").getText();
        String exponentString = doc.selectSingleNode("/authinfo/exponent").getText();

        // Get the encoded password
        return EncryptionUtils.assymetricEncrypt(m_sessionData.getPassword(), modulusString, exponentString);
    }

    /**
     * Resumes a valid session without contacting the server and returns null in that case.
     * Otherwise it checks arguments, prompts if asked, fetches auth data, posts the encrypted
     * credentials and returns the login response.
     */
    public HttpRequest login() {
        if (m_sessionData.isValid()) {
            m_logger.info(m_i18n.getString("session.continuing_session"));
        } else {
            List<String> missingArgs = checkForMissingLoginArgs();
            if (!missingArgs.isEmpty()) {
                throw new ReportableException(m_i18n.getString("session.errors.missing_arguments", Joiner.on(",").join(missingArgs)));
            }
            m_logger.info(m_i18n.getString("session.new_session"));
        }
        m_logger.info("    Server:   " + m_sessionData.getBaseUrl());
        if (m_sessionData.getProxyHost() != null ) {
            m_logger.info("    Proxy:    " + m_sessionData.getProxyHost() + ":" + m_sessionData.getProxyPort().toString());
        }
        m_logger.info("    Username: " + m_sessionData.getUsername());
        if (m_sessionData.getUseCertificate()) {
            m_logger.info("    " + m_i18n.getString("session.using-certificate"));
        }
        if (!Strings.isNullOrEmpty(m_sessionData.getSiteNamespace())) {
            m_logger.info("    Site:     " + m_sessionData.getSiteNamespace());
        }

        if (m_sessionData.isValid()) {
            // Returns before m_loggedIn is set, so execute may still re-login on a 401.
            return null;
        }

        if (m_sessionData.getPassword() == null && m_sessionData.getPasswordPrompt()) {
            setPasswordInteractive();
        }
        // Saves the session state as it stands before the network steps begin.
        m_sessionData.checkpointSessionFile();
        m_logger.info(m_i18n.getString("session.connecting"));
        String encryptedPassword = setAuthDataAndGetEncryptedPassword();

        m_logger.info(m_i18n.getString("session.login"));
        HttpRequest request = authenticate(encryptedPassword);
        m_logger.info(m_i18n.getString("common.output.succeeded"));

        // The password is dropped once it has been used, before the final checkpoint.
        m_sessionData.setPassword(null);
        m_loggedIn = true;
        m_sessionData.checkpointSessionFile();
        return request;
    }

    /**
     * Without a console, as when run from a script, the prompt cannot work and a message is
     * thrown. End of input stores a null password.
     */
    public void setPasswordInteractive(){
        Console console = System.console();
        if (console != null){
            char[] passwordBytes = console.readPassword(m_i18n.getString("session.password") + " ");
            m_sessionData.setPassword((passwordBytes != null) ? new String(passwordBytes) : null);
        } else {
            throw new ReportableException(m_i18n.getString("session.errors.script_no_password"));
        }
    }

    /**
     * On a successful_login reply it stores the session id, CSRF token, authenticity token and
     * site name, namespace and prefix, then may offer to save the keystore password. A site list,
     * an error message or any other reply ends in a ReportableException.
     */
    private HttpRequest authenticate(String encryptedPassword) {
        HttpRequest request;

        request = createAuthenticateRequest(encryptedPassword);
        request = execute(request, false);
        Document doc = request.getXMLResponse();
        //check for site
        //if site not found then
        //   check site list and report available sites
        //loginOK now need to update sessionData

        if (doc.selectSingleNode("/successful_login") != null) {
            m_sessionData.setSessionId(getSessionId(request));
            m_sessionData.setCsrfToken(getCsrfToken(request));
            m_sessionData.setAuthenticityToken(doc.selectSingleNode("/successful_login/authenticity_token").getText());
            m_sessionData.setSiteName(doc.selectSingleNode("/successful_login/user/site_displayname").getText());
            m_sessionData.setSiteNamespace(doc.selectSingleNode("/successful_login/user/site_namespace").getText());
            m_sessionData.setSitePrefix(doc.selectSingleNode("/successful_login/user/site_prefix").getText());
            storePwdInFile();
            return request;
        }
        // Check for site list in response...if present, then login failed...add trailer and throw back
        if (!doc.selectNodes("/error/sites/site").isEmpty()) {
            List<Node> sites = doc.selectNodes("/error/sites/site");
            // With no site given, the first listed site with an empty id is chosen. The namespace
            // and prefix are reset and the session and CSRF are cleared so login() authenticates
            // again. The site is marked as specified so a second site-list reply reports instead
            // of recursing. The password is not yet cleared at this point, so the nested login can
            // reuse it.
            if (!m_sessionData.getSiteSpecified()) {      //relogin attempt
                for (Node site : sites) {
                    if (site.valueOf("@id").isEmpty()) {
                        m_logger.info(m_i18n.getString("session.auto_site_login", site.getText()));
                        m_sessionData.setSiteNamespace("");
                        m_sessionData.setSitePrefix("");
                        m_sessionData.setSessionId(null);
                        m_sessionData.setCsrfToken(null);
                        m_sessionData.setSiteSpecified(true);
                        return login();
                    }
                }
            }
            // Builds one message naming the site that failed, or the default site, followed by a
            // line per available site with its name and id.
            StringBuilder sb = new StringBuilder();
            String sessionDataSiteNamespace = m_sessionData.getSiteNamespace();
            if (sessionDataSiteNamespace.isEmpty()) {
                sb.append(m_i18n.getString("session.not_default_site_member"));
            } else {
                sb.append(m_i18n.getString("session.not_site_member", sessionDataSiteNamespace));
            }
            for (Node site : sites) {
                sb.append(m_i18n.getString("session.site_list", System.lineSeparator(), site.getText(), site.valueOf("@id")));
            }
            throw new ReportableException(sb.toString());
        }
         // Check for error in our response and report if found
        if (doc.selectSingleNode("/error/message") != null) {
            throw new ReportableException(doc.selectSingleNode("/error/message").getText());
        }
        // No known element matched, so the raw XML is shown.
        throw new ReportableException(doc.asXML());
    }

    /**
     * Certificate login posts to its own API without username or password. The body always has
     * more than one part, so createRequestInternal sends it as a multipart POST.
     */
    private HttpRequest createAuthenticateRequest(String encryptedPassword) {
        DataParams bodyParams = getDefaultBodyParams();

        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("datetime", "dummy");
        if (m_sessionData.getSiteSpecified()) {
            // target_site is sent only when a site was named or chosen from the site list.
            bodyParams.putStringPart("target_site", m_sessionData.getSiteNamespace());
        }

        ServerApi serverApi;
        if (m_sessionData.getUseCertificate()) {
            serverApi = ServerApi.CLIENT_CERTIFICATE_LOGIN;
        } else {
            serverApi = ServerApi.LOGIN;
            bodyParams.putStringPart("username", m_sessionData.getUsername());
            bodyParams.putStringPart("crypted", encryptedPassword);
        }
        return createRequest(RequestType.POST, serverApi, null, bodyParams);
    }

    /**
     * Takes effect only before the first HTTPS request builds the SSL context.
     */
    public void setCertCheck(boolean value) {
        m_sessionData.setCertcheck(value);
    }

    public String getAuthenticityToken() {
        return m_sessionData.getAuthenticityToken();
    }

    public String getUsername() {
        return m_sessionData.getUsername();
    }

    public String getPassword() {
        return m_sessionData.getPassword();
    }

    public Integer getTimeoutInSec() {
        return m_sessionData.getTimeoutInSec();
    }

    public String getSiteName() {
        return m_sessionData.getSiteName();
    }

    /**
     * Builds the same site-scoped URL as createRequest without creating a request.
     */
    public URL composeUrl(String relativeUrl) {
        URL url;
        try {
            url = HttpUtils.composeUrl(m_sessionData.getBaseUrl(), m_sessionData.getSitePrefix(), relativeUrl);
        } catch (MalformedURLException|URISyntaxException exc) {
            throw new TableauRuntimeException(new ServerStatusInfo(
                new TableauErrorCode(1848244652),
                TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
        }
        return url;
    }

    /**
     * Polls until the status reports percent_complete of exactly "100", waiting one second between
     * polls, and returns the request holding that final status. A status without a percent is
     * polled again. There is no overall timeout, and each poll runs without autoLogin, so a 401
     * throws.
     */
    public HttpRequest monitorJob(HttpRequest request, boolean silent) {
        while (true) {
            Document doc = request.getXMLResponse();

            Node percentNode = doc.selectSingleNode("/job_status/percent_complete");
            if (percentNode != null) {
                String percent = percentNode.getText();
                if (!silent) {
                    m_logger.info(m_i18n.getString("session.monitorjob.percent_complete", percent));
                }
                if (percent.equals("100")) {
                    break;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exc) {
                throw new TableauRuntimeException("Error in sleep while monitoring a job",
                    new ServerStatusInfo(new TableauErrorCode(1671067601),
                        TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
            }

            // The job id is read from each response, so every poll must echo it; a missing or
            // empty id ends monitoring with the whole XML in the message.
            Node jobIdNode = doc.selectSingleNode("/job_status/job_id");
            if (jobIdNode == null || jobIdNode.getText().isEmpty()) {
                throw new ReportableException(m_i18n.getString("session.monitorjob.errors.no_jobid", doc.asXML()));
            }

            String jobId = jobIdNode.getText();
            String jobType = null;

            Node jobTypeNode = doc.selectSingleNode("/job_status/job_type");
            if (jobTypeNode != null) {
                jobType = jobTypeNode.getText();
            }

            StringParams urlParams = getDefaultUrlParams();
            urlParams.putStringPart("format", "xml");
            urlParams.putStringPart("job_id", jobId);
            // job_type stays null when the status omits it.
            urlParams.putStringPart("job_type", jobType);

            request = createRequest(RequestType.GET, ServerApi.MONITOR_JOB, urlParams, null);
            request = execute(request, false);
        }

        return request;
    }

    /**
     * Prefers the session cookie and falls back to an access token carried in a response header;
     * both may be null.
     */
    private String getSessionId(HttpRequest request) {
        if (request == null) {
            return null;
        }
        String sessionId = request.getCookie("workgroup_session_id");
        if (sessionId == null) {
            sessionId = request.getAccessTokenFromHeader();
        }

        return sessionId;
    }

    private String getCsrfToken(HttpRequest request) {
        if (request == null) {
            return null;
        }
        return request.getCookie("XSRF-TOKEN"); // null is a valid return value
    }

    /**
     * Runs only on Linux, when no password file exists and a keystore password was read in this
     * run. That happens only with certificate login, where the password was typed at the prompt.
     * The user must answer "yes", in any letter case; any other reply, including "y", declines.
     */
    private void storePwdInFile() {
        File pwdFile = new File(S_LINUX_KEYSTORE_PWD_FILE);
        if (Platform.isLinux() && !pwdFile.exists() && !Strings.isNullOrEmpty(m_keystorePassword)) {
            //ask the user whether the entered password is used to create the file
            Console console = System.console();
            String createPwdFile = null;

            if (console == null){
                throw new ReportableException(m_i18n.getString("session.errors.script_no_password"));
            }

            createPwdFile = console.readLine(m_i18n.getString("session.keystore.notice") + " ");

            if (createPwdFile != null && createPwdFile.toLowerCase().equals("yes")) {
                Path keystorePwdFilePath = Paths.get(S_LINUX_KEYSTORE_PWD_FILE);
                //create and store password
                try {
                    // The owner-only permissions are set when the file is created, not changed
                    // afterwards.
                    FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(
                            PosixFilePermissions.fromString("rw-------"));

                    // createFile throws if the file appeared in the meantime or its directory is
                    // missing; the IOException is logged and login still succeeds.
                    Files.createFile(keystorePwdFilePath, attr);
                    // Written as a single line, so a line separator follows the password;
                    // getSSLContext removes it with chomp.
                    Files.write(keystorePwdFilePath, Arrays.asList(m_keystorePassword), StandardCharsets.UTF_8);
                    m_logger.info(m_i18n.getString("session.keystore.pwdfile_create", S_LINUX_KEYSTORE_PWD_FILE));
                } catch (IOException e) {
                    m_logger.info(m_i18n.getString("session.errors.keystore_pwdfile_create", e.getMessage()));
                }
            }
        }
    }

    /**
     * Checks two system CA locations, then the TABCMD_CACERTS path, then the user's home file, and
     * returns the first that exists, so a system store wins over a user-supplied one. If none
     * exists, the error lists every non-null path that was checked.
     */
    private File getCAFile(){
        final List<String> checkFileList = Arrays.asList(S_LINUX_RHEL_CA_FILE, S_LINUX_DEB_CA_FILE,
            S_LINUX_TABCMD_ENV_CA_FILE, S_LINUX_TABCMD_HOME_CA_FILE);
        final Stream<String> checkedFileStream = checkFileList.stream().filter(Objects::nonNull);

        Optional<File> caFile = checkedFileStream.map(File::new).filter(File::exists).findFirst();
        if (caFile.isPresent()) {
            return caFile.get();
        }

        String filePaths = Joiner.on(" ").join(checkFileList.stream().filter(Objects::nonNull).toArray());
        throw new ReportableException(m_i18n.getString("session.errors.no_sslcafile_found", filePaths));
    }

    /**
     * Read when headers and parameters are built, so it affects only requests and param sets
     * created after the change.
     */
    public void setUseServerLanguageSettings(boolean value) {
        this.m_useServerLanguageSettings = value;
    }

    public boolean useServerLanguageSettings() {
        return m_useServerLanguageSettings;
    }
}
