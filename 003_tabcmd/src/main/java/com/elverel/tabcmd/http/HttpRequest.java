/*
 * Wraps one HTTP or HTTPS connection that is configured first and then used to send the request
 * and read the reply once. Callers set headers, timeouts and TLS options on m_conn. Then connect()
 * sends any stored cookies, opens the connection, copies Set-Cookie answers back into the shared
 * CookieManager and records the status line. Reading the body, as a string or into a file, runs
 * connect() first and then consumes the input stream a single time, while error bodies are read
 * separately and cached. The flags m_hasConnected, m_hasRead and m_hasSetCookies keep these steps
 * from repeating on the same instance.
 */
package com.elverel.tabcmd.http;

import com.google.common.collect.Maps;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.ResponseException;
import com.elverel.tabcmd.TabcmdLocalizedString;
import com.elverel.tabcmd.session.SSLSocketFactoryWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * A wrapper around an HTTP(S) URL connection.
 */
public abstract class HttpRequest {
    protected final Log m_logger;
    protected static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * The constructors do not assign this, so every method that dereferences it needs it set
     * first; only getAccessTokenFromHeader checks it for null.
     */
    protected HttpURLConnection m_conn;
    // If set, the underlying HTTP connection is actually an instance of an HTTPS connection
    protected HttpsURLConnection m_httpsConn;
    /**
     * Filled only by connect(), so it stays null until the request has connected.
     */
    protected Integer m_responseCode;
    protected String m_responseMessage;
    /**
     * Body text cached by the first read through getResponseString; it stays null when the body
     * was written to a file instead.
     */
    protected String m_responseString;
    /**
     * Filled lazily by getErrorString; an empty string means the error stream was already checked
     * and found absent.
     */
    protected String m_errorString;
    /**
     * Set before the connection attempt, so a connect that fails is not retried by later calls.
     */
    protected boolean m_hasConnected = false;
    /**
     * Guards the single read of the input stream; once set, neither getResponseString nor
     * writeResponseToFile reads the body again.
     */
    protected boolean m_hasRead = false;
    protected  boolean m_hasSetCookies = false;
    /**
     * Records every header set through setRequestProperty; the Cookie header written by setCookies
     * goes only to the connection and is not stored here.
     */
    protected Map<String, String> m_headers = Maps.newHashMap();
    protected URL m_url;
    protected Proxy m_proxy;
    /**
     * May be null, as with the two-argument constructor; cookie sending and storing are then
     * skipped, but addCookie fails.
     */
    protected CookieManager m_cookieManager;

    protected HttpRequest(CookieManager cookieManager, URL url, Proxy proxy)
	    throws IOException, URISyntaxException {
	// getClass() names the logger after the concrete subclass rather than this abstract class.
	this.m_logger = LogFactory.getLog(getClass());
	this.m_cookieManager = cookieManager;
	this.m_url = url;
	this.m_proxy = proxy;
	this.m_httpsConn = null;
    }

    protected HttpRequest(URL url, Proxy proxy) throws IOException, URISyntaxException {
	this(null, url, proxy);
    }

    public void setInstanceFollowRedirects(boolean val) {
	this.m_conn.setInstanceFollowRedirects(val);
    }

    /**
     * Converts seconds to milliseconds and applies the same limit to connecting and to reading, so
     * 30 gives 30000 ms for each; null leaves the connection's defaults in place.
     */
    public void setTimeout(Integer timeoutInSec) {
	if (timeoutInSec != null) {
	    this.m_conn.setReadTimeout(timeoutInSec * 1000);
	    this.m_conn.setConnectTimeout(timeoutInSec * 1000);
	}
    }

    public URL getUrl() {
	return this.m_url;
    }

    public String getRequestMethod() {
	return this.m_conn.getRequestMethod();
    }

    public boolean isHTTPS() {
	// Checks the protocol of the connection's own URL, compared case-sensitively against "https".
	return this.m_conn.getURL().getProtocol().equals("https");
    }

    public void setupHTTPS(SSLContext sslContext, boolean certCheck) throws NoSuchAlgorithmException, IOException {
	// The cast requires m_conn to be an HttpsURLConnection and throws ClassCastException
	// otherwise.
	this.m_httpsConn = (HttpsURLConnection) this.m_conn;

	URL url = getUrl();
	SSLSocketFactory socketFactory = sslContext.getSocketFactory();
	// This unconnected socket exists only to read the context's default SSL parameters, which are
	// then edited to carry the SNI name.
	SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket();

	// Configure SSL params for this connection
	SSLParameters sslParams = sslSocket.getSSLParameters();
	// Set the SNI server names
	List<SNIServerName> sniHostNames = new ArrayList<SNIServerName>(1);
	// The SNI name is the request URL's host, so the server can choose the certificate for that
	// host.
	sniHostNames.add(new SNIHostName(url.getHost()));
	sslParams.setServerNames(sniHostNames);
	sslSocket.setSSLParameters(sslParams);

	// Set the SNI socket factory
	SSLSocketFactory wrappedSSLSocketFactory = new SSLSocketFactoryWrapper(sslContext.getSocketFactory(), sslParams);
	this.m_httpsConn.setSSLSocketFactory(wrappedSSLSocketFactory);

	// With certCheck false, a verifier that accepts every hostname replaces the default one;
	// certificate trust itself still comes from sslContext.
	if (!certCheck) {
	    HostnameVerifier allHostsValid = (hostname, session) -> true;
	    this.m_httpsConn.setHostnameVerifier(allHostsValid);
	}
    }

    /**
     * Returns a copy of this request for the given URL and params.
     * @param params The parameters
     * @param url The URL
     * @return A new instance of the request with the specified URL and params.
     * @throws IOException
     * @throws URISyntaxException
     */
    public abstract HttpRequest copy(StringParams params, URL url) throws IOException, URISyntaxException;

    protected void setHeaders(Map<String, String> headers) {
	for (Map.Entry<String, String> pair : headers.entrySet()) {
	    setRequestProperty(pair.getKey(), pair.getValue());
	}
    }

    /**
     * A repeated key replaces the earlier value both on the connection and in m_headers.
     */
    public void setRequestProperty(String key, String value) {
	this.m_headers.put(key, value);
	this.m_conn.setRequestProperty(key, value);
    }

    public void setFixedLengthStreamingMode(long length) {
	this.m_conn.setFixedLengthStreamingMode(length);
    }

    /**
     * Looks through each Set-Cookie value in order and returns the value of the first cookie named
     * cookieName, or null if none matches.
     */
    public String getCookie(String cookieName) {
	List<String> cookies = getCookiesIfPresent();
	for (String cookie : cookies) {
	    String cookieValue = HttpUtils.getCookie(cookieName, cookie);
	    if (cookieValue != null) {
		return cookieValue;
	    }
	}
	return null;
    }

    private List<String> getCookiesIfPresent() {
	Map<String, List<String>> headerFields = this.m_conn.getHeaderFields();
	if (headerFields != null && headerFields.size() > 0) {
	    Set<String> keys = headerFields.keySet();
	    // Header names are matched case-insensitively. Null keys are dropped because
	    // HttpURLConnection files the status line under a null key.
	    List<String> matchingKeys =
		    keys.stream().filter(k -> (k != null)).
		    filter(k -> (k.compareToIgnoreCase(COOKIES_HEADER) == 0)).
		    collect(Collectors.toList());
	    if (!matchingKeys.isEmpty()) {
		// Grab the first key of the matching keys.
		String matchingHeaderName = matchingKeys.get(0);
		// Only the values under the first matching header name are returned; an empty list stands
		// for no cookies.
		return headerFields.get(matchingHeaderName);
	    }
	}
	return Collections.emptyList();
    }

    public Integer getResponseCode() {
	return this.m_responseCode;
    }

    public String getResponseMessage() {
	return this.m_responseMessage;
    }

    public Document getXMLResponse() {
	return HttpUtils.parseXMLResponse(getResponseString());
    }

    public String getResponseFilename() {
	return HttpUtils.getResponseFilename(this.m_conn.getHeaderField("Content-Disposition"));
    }

    public String getAccessTokenFromHeader() {
	if (this.m_conn == null) {
	    return null;
	}
	String authorization = this.m_conn.getHeaderField("Authorization");
	if (authorization == null) {
	    return null;
	}
	String[] authHeaderParts = authorization.split(" ");
	// Accepts only the exact form "Bearer <token>": "Bearer abc" yields abc, while "bearer abc" or
	// a value with a second space yields null.
	if ((authHeaderParts.length == 2) && ("Bearer".equals(authHeaderParts[0]))) {
	    return authHeaderParts[1];
	}
	return null;
    }

    public String getRedirectLocation() {
	return this.m_conn.getHeaderField("Location");
    }

    public String getResponseString() {
	// Triggers connect and the one-time body read; if the body was already written to a file, the
	// cached string is still null and null is returned.
	responseToOutput(null);
	return this.m_responseString;
    }

    public boolean contentIsHTML() {
	// matches() must cover the whole type, so the trailing .* lets parameters follow, as in
	// text/html; charset=UTF-8.
	return (this.m_conn.getContentType() != null) && this.m_conn.getContentType().matches("^text/html.*");
    }

    public boolean contentIsXML() {
	// Both text/xml and application/xml count, with any parameters after them.
	return (this.m_conn.getContentType() != null) && ((this.m_conn.getContentType().matches("^text/xml.*")) || (this.m_conn.getContentType().matches("^application/xml.*")));
    }

    public String getErrorString() {
	if (this.m_errorString == null) {
	    // The empty string is stored before reading, so a missing error stream or a second call
	    // does not read again.
	    this.m_errorString = "";

	    InputStream errorStream = this.m_conn.getErrorStream();
	    if (errorStream != null) {
		try {
		    // The charset comes from the Content-Type header and defaults to UTF-8.
		    String charset = HttpUtils.getCharset(this.m_conn.getContentType());
		    this.m_errorString = IOUtils.toString(errorStream, charset);
		} catch (IOException exc) {
		    throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(-1209503852), TableauErrorSource.NeedsClassification,TableauStatusCode.UNKNOWN), exc);
		} finally {
		    IOUtils.closeQuietly(errorStream);
		}
	    }
	}
	return this.m_errorString;
    }

    public void writeResponseToFile(String filename) {
	if (filename == null) {
	    // Null is rejected here because responseToOutput takes a null filename to mean "read into
	    // a string".
	    throw new IllegalArgumentException("Filename must not be null");
	}

	responseToOutput(filename);
    }

    private void responseToOutput(String filename) {
	// connect() runs first so the status line and cookies are recorded before the body is
	// consumed.
	connect();
	if (this.m_hasRead) {
	    return;
	}
	// The flag is set before reading, so a read that throws is not attempted again by a later
	// call.
	this.m_hasRead = true;

	FileOutputStream fileOutputStream = null;
	try (InputStream responseStream = this.m_conn.getInputStream()) {
	    if (filename == null) {
		String charset = HttpUtils.getCharset(this.m_conn.getContentType());
		this.m_responseString = IOUtils.toString(responseStream, charset);
	    } else {// create a file given responseStream and filename param
		String folderName;
		try {
		    // The parent folder is resolved up front only so it can be named in the error raised
		    // if the file cannot be created.
		    folderName = new File(filename).getCanonicalFile().getParent();
		} catch (IOException ioe) {
		    throw new ReportableException(TabcmdLocalizedString.getString("common.errors.invalid_file_path", filename, ioe));
		}
		try {
		    fileOutputStream = new FileOutputStream(filename);
		} catch (FileNotFoundException fnf) {
		    throw new ReportableException(TabcmdLocalizedString.getString("common.errors.folder_path_not_found", folderName, fnf));
		}
		// copyLarge streams the body straight to the file without holding it in memory; its
		// failures reach the IOException handler below.
		IOUtils.copyLarge(responseStream, fileOutputStream);
	    }
	} catch (FileNotFoundException fnf) {
	    // The connection throws this for a 404 or 410 answer: report the server's answer
	    throw new ResponseException(this);
	} catch (SecurityException exc) {
	    throw new ReportableException(TabcmdLocalizedString.getString("common.errors.access_denied", filename, exc));
	} catch (IOException exc) {
	    throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(18425623), TableauErrorSource.NeedsClassification,	TableauStatusCode.UNKNOWN), exc);
	} finally {
	    // The file stream is not part of the try-with-resources, so it is closed here; an
	    // exception thrown by close replaces any exception already in flight.
	    if (fileOutputStream != null) {
		try {
		    fileOutputStream.close();
		} catch (IOException exc) {
		    throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(2079912065), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
		}
	    }
	}
    }

    public void addCookie(String name, String value) {
	// Stores the cookie under no URI; it reaches the server only if added before connect, because
	// setCookies runs once inside connect.
	this.m_cookieManager.getCookieStore().add(null, new HttpCookie(name, value));
    }

    protected void setCookies() {
	if (this.m_hasSetCookies) {
	    return;
	}
	if (this.m_cookieManager == null) {
	    return;
	}
	if (this.m_cookieManager.getCookieStore().getCookies().size() > 0) {
	    // Sends every stored cookie in one Cookie header, joined with ';' using each HttpCookie's
	    // toString.
	    StringJoiner joiner = new StringJoiner(";");
	    for (HttpCookie cookie : this.m_cookieManager.getCookieStore().getCookies()) {
		joiner.add(cookie.toString());
	    }
	    // The flag is set only when cookies exist, and the header goes to the connection alone,
	    // not into m_headers.
	    this.m_hasSetCookies = true;
	    this.m_conn.setRequestProperty("Cookie", joiner.toString());
	}
    }

    protected void updateCookies() {
	if (this.m_cookieManager == null) {
	    return;
	}
	List<String> cookies = getCookiesIfPresent();
	for (String cookie : cookies) {
	    // Each Set-Cookie value is parsed and only its first cookie is stored, under a null URI,
	    // so later requests sharing this CookieManager send it.
	    this.m_cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
	}
    }

    public void connect() {
	if (this.m_hasConnected) {
	    return;
	}
	this.m_hasConnected = true;
	try {
	    // Order matters: cookies must be on the request before it opens, and Set-Cookie answers
	    // can only be read after it has opened.
	    setCookies();
	    this.m_conn.connect();
	    updateCookies();
	    this.m_responseCode = this.m_conn.getResponseCode();
	    this.m_responseMessage = this.m_conn.getResponseMessage();
	} catch (IOException exc) {
	    throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(-1550509282), TableauErrorSource.NeedsClassification,	TableauStatusCode.UNKNOWN), exc);
	}
    }


}
