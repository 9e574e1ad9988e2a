/*
 * Stateless helpers for the HTTP layer. They escape and join URL pieces, read charset, cookie and
 * file name values out of headers, and pull messages, codes and job states out of XML replies.
 * HttpRequest calls getCharset, getCookie, getResponseFilename and parseXMLResponse, and the error
 * and job helpers in turn read from an HttpRequest. Every XML reply goes through parseXMLResponse,
 * which turns a parse failure into an unchecked exception whose message carries the raw text.
 */
package com.elverel.tabcmd.http;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.net.UrlEscapers;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.TabcmdLocalizedString;
import com.elverel.utils.Pair;
import com.elverel.utils.xml.SafeXmlParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;

public final class HttpUtils {

    private static Log s_logger = LogFactory.getLog(HttpUtils.class);

    private HttpUtils() {}

    public static String encodeUrlParam(String urlParam) {
	return UrlEscapers.urlFormParameterEscaper().escape(urlParam);
    }

    public static String encodePathSegment(String fragment) {
	return UrlEscapers.urlPathSegmentEscaper().escape(fragment);
    }

    /**
     * Precedence is the command-line name, then the Content-Disposition name, then the last path
     * segment of relativeUrl. For example, a header name a:b?.twbx becomes a_b_.twbx, while with
     * no header views/Sales gives Sales.
     */
    public static String getOutputFilename(String responseFilename, String relativeUrl, String cmdLineFilename) {
	String outputFilename = null;
	if (cmdLineFilename != null) {
	    outputFilename = cmdLineFilename;
	} else if (responseFilename != null) {
	    // Must replace the following characters for Windows systems:
	    // a colon(:), less than(<), greater than( >), asterisk(*), question
	    // mark(?), double quote("), vertical bar(|), slash(/), backslash(\).
	    outputFilename = responseFilename.replaceAll("[\":<>\\*\\?\\|\\/\\\\]", "_");
	    if (outputFilename.equals(responseFilename)) {
		s_logger.info(TabcmdLocalizedString.getString("httputils.found_attachment",outputFilename));
	    } else {
		s_logger.info(TabcmdLocalizedString.getString("httputils.mapped_attachment",responseFilename,outputFilename));
	    }
	} else {
	    outputFilename = new File(relativeUrl).getName();
	}
	return outputFilename;
    }

    public static URL composeUrl(String baseUrl, String sitePrefix, String relativeUrl) throws URISyntaxException, MalformedURLException {
	URI uri = new URI(normalizePathFragment(baseUrl, true));
	uri = uri.resolve(normalizePathFragment(sitePrefix, true));
	return uri.resolve(normalizePathFragment(relativeUrl, false)).toURL();
    }

    /**
     * Leading slashes are stripped so URI.resolve treats each piece as relative and appends it
     * instead of jumping to the root. The trailing slash keeps the last segment of base and site
     * from being replaced; a null path throws NullArgumentException.
     */
    private static String normalizePathFragment(String path, boolean addTrailingSlash) {
	if (path == null) {
            throw new NullArgumentException("path");
        }
	path = path.replaceFirst("^/+", "");
	if ((addTrailingSlash) && (!path.endsWith("/"))) {
	    path = path + "/";
	}
	return path;
    }

    public static String sanitizeSiteUrl(String url) {
	// Drops every character except ASCII letters, digits, hyphen and underscore, so "my site!"
	// becomes "mysite".
	return url.replaceAll("[^a-zA-Z0-9\\-_]", "");
    }

    /**
     * A non-null host needs a non-null port because the Integer is unboxed; a null host means a
     * direct connection.
     */
    public static Proxy createProxy(String proxyHost, Integer proxyPort) {
	if (proxyHost != null) {
	    InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
	    return new Proxy(Proxy.Type.HTTP, proxyAddr);
	} else {
	    return Proxy.NO_PROXY;
	}
    }

    public static String getCharset(String contentType) {
	String charset = null;
	if (contentType != null) {
	    // Spaces are removed before splitting, so "text/xml; charset=ISO-8859-1" yields
	    // ISO-8859-1; with no charset parameter or a null type the result is UTF-8.
	    for (String param : contentType.replace(" ", "").split(";")) {
		if (param.startsWith("charset=")) {
		    charset = param.split("=", 2)[1];
		    break;
		}
	    }
	}
	return charset == null ? "UTF-8" : charset;
    }

    /**
     * One header value may hold several cookies; names are compared case-sensitively, and a null
     * name or value gives null.
     */
    public static String getCookie(String cookieName, String cookieValue) {
	if ((cookieName == null) || (cookieValue == null)) {
	    return null;
	}
	for (HttpCookie cookie : HttpCookie.parse(cookieValue)) {
	    if (cookie.getName().equals(cookieName)) {
	      return cookie.getValue();
	    }
	}
	return null;
    }

    /**
     * Two forms are recognized: a quoted filename, whose escaped quotes are unescaped, and the
     * filename* form, where attachment; filename*=UTF-8''a%20b.twbx decodes to a b.twbx. Any other
     * value, or a missing header, gives null, and an unknown encoding name returns the file name
     * still encoded.
     */
    public static String getResponseFilename(String headerField) {
	if (headerField == null) {
	    return null;
	}
	Pattern pattern = Pattern.compile("^(attachment|inline); filename=\"(.+)\"");
	Matcher matcher = pattern.matcher(headerField);
	if (matcher.matches()) {
	    return matcher.group(2).replaceAll("\\\\\"", "\"");
	}
	pattern = Pattern.compile("^(attachment|inline); filename\\*=([^']+)''(.+)");
	matcher = pattern.matcher(headerField);
	if (matcher.matches()) {
	    String filename = matcher.group(3).replaceAll("\\\\\"", "\"");
	    String encoding = matcher.group(2);
	    try {
		return URLDecoder.decode(filename, encoding);
	    } catch (UnsupportedEncodingException exc) {
		s_logger.error(String.format("Couldn't URLDecode '%s' with '%s' encoding", filename, encoding), exc);
		return filename;
	    }
	}
	return null;
    }

    /**
     * Joins four zero-padded draws from 0 to 999999999, so the boundary is always 36 digits long.
     */
    public static String createRandomBoundary() {
	StringBuilder builder = new StringBuilder();
	for (int i = 0; i < 4; i++) {
	    builder.append(String.format("%09d", new Random().nextInt(1000000000)));
	}
	return builder.toString();
    }

    public static Document parseXMLResponse(String text) {
	try {
	    return SafeXmlParser.parseText(text);
	} catch (DocumentException exc) {
	    throw new TableauRuntimeException("Error reading XML response: \n /// " + text + " /// wjc\n", new ServerStatusInfo(new TableauErrorCode(-1861309293),
			TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), exc);
	}
    }

    public static URL addParamsToUrl(URL url, StringParams params) throws MalformedURLException, UnsupportedEncodingException {
	if ((params != null) && (!params.isEmpty())) {
	    List<String> parts = new ArrayList<String>();
	    for (Map.Entry<String, StringPart> entry : params.entrySet()) {
		StringPart part = entry.getValue();
		if (part.hasData()) {
		    parts.add(encodeUrlParam(part.getName()) + "=" + encodeUrlParam(part.getValue()));
		}
	    }
	    String newQuery = Joiner.on("&").join(parts);

	    String newUrlString = url.toString() + (url.getQuery() == null ? "?" : "&") + newQuery;
	    return new URL(newUrlString);
	}
	return url;
    }

    /**
     * Collects the non-blank texts of error/message, error/details and each error/details/detail,
     * in that order, one per line; null or empty input gives an empty string.
     */
    public static String getMessageFromErrorXml(String xmlString) {
	if (Strings.isNullOrEmpty(xmlString)) {
	    return "";
	}
	Document doc = parseXMLResponse(xmlString);
	Node node = null;
	List<String> msgs = new ArrayList<>();

	node = doc.selectSingleNode("//error/message");
	if ((node != null) && (!node.getText().trim().isEmpty())) {
	    msgs.add(node.getText());
	}
	node = doc.selectSingleNode("//error/details");
	if ((node != null) && (!node.getText().trim().isEmpty())) {
	    msgs.add(node.getText());
	}
	for (Node detail : doc.selectNodes("//error/details/detail")) {
	    if (!detail.getText().trim().isEmpty()) {
		msgs.add(detail.getText());
	    }
	}
	return Joiner.on(System.lineSeparator()).join(msgs);
    }

    public static Integer getCodeFromErrorXml(String xmlString) {
	if (Strings.isNullOrEmpty(xmlString)) {
	    return null;
	}
	Document doc = parseXMLResponse(xmlString);
	Node node = doc.selectSingleNode("//error/code");
	if ((node != null) && (!node.getText().trim().isEmpty())) {
	    // A code that is not a whole number makes Integer.valueOf throw NumberFormatException.
	    return Integer.valueOf(node.getText().trim());
	}
	return null;
    }

    /**
     * Uses the XML error text only when the error body is non-empty and typed as XML; otherwise it
     * falls back to the status line, such as "404 Not Found".
     */
    public static String getErrorMessageFromResponse(HttpRequest request) {
	String errorString = request.getErrorString();
	if ((!Strings.isNullOrEmpty(errorString)) && (request.contentIsXML())) {
	    return getMessageFromErrorXml(errorString);
	}
	return String.format("%d %s", request.getResponseCode(), request.getResponseMessage());
    }

    public static String getJobStatusFromResponse(HttpRequest request) {
	Document doc = request.getXMLResponse();
	Node statusNode = doc.selectSingleNode("/job_status/status");
	// A reply with no /job_status/status element gives an empty string rather than null.
	if (statusNode == null) {
	    return "";
	}
	return statusNode.getText();
    }

    public static boolean isJobFailed(Document doc) {
	Node successNode = doc.selectSingleNode("/job_status/success");
	Node percentNode = doc.selectSingleNode("/job_status/percent_complete");
	// A job counts as failed only when success is exactly false and percent_complete is exactly
	// 100; a job still running, or one lacking either element, is not failed.
	return (successNode != null) && (successNode.getText().equals("false")) && (percentNode != null) && (percentNode.getText().equals("100"));
    }

    public static Pair<String, HashMap<String, String>> parseRelativeExportUrl(String relativeUrl) {
	// Only the text before the first ? is the path, and only the text between the first and second
	// ? is parsed. For example, views/a?x=1%2C2&y gives path views/a and {x=1,2, y=null}, in query
	// order.
	String[] urlParts = relativeUrl.split("\\?");
	String urlPath = urlParts[0];

	HashMap<String, String> urlParams = new LinkedHashMap<String, String>();
	if (urlParts.length >= 2) {
	    String urlQuery = urlParts[1];
	    String[] pairs = urlQuery.split("&");
	    for (String pair : pairs) {
		int idx = pair.indexOf("=");
		String key = idx > 0 ? pair.substring(0, idx) : pair;
		// A pair without a value, or with an empty one, maps to null; a pair that starts with =
		// keeps the whole pair as its key.
		String value = ((idx > 0) && (pair.length() > idx + 1)) ? pair.substring(idx + 1) : null;
		try {
		    urlParams.put(URLDecoder.decode(key, "UTF-8"), value == null ? null : URLDecoder.decode(value, "UTF-8"));
		} catch (UnsupportedEncodingException exc) {
		    // Every Java platform supports UTF-8, so this branch is not reached in practice; it
		    // would store the pair undecoded.
		    urlParams.put(key, value);
		}
	    }
	}
	return new Pair<>(urlPath, urlParams);
    }
}
