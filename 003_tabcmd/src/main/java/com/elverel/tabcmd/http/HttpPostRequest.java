/*
 * Sends a request with URL query parameters and an optional raw body taken from a single body
 * part. The constructor appends the URL parameters and opens a POST connection; connect() writes
 * the body once, before the base connect() runs. copy() clones both parameter maps with updated
 * values and builds the new instance through getNewRequest, which subclasses override to keep
 * their own type and method.
 */
package com.elverel.tabcmd.http;

import com.google.common.base.Preconditions;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class HttpPostRequest extends HttpRequest {
    protected StringParams m_urlParams;
    protected DataParams m_bodyParams;
    /**
     * Set once the body step has run, so repeated connect() calls before the connection completes
     * do not set headers or write the body again.
     */
    protected boolean m_hasWritten;

    public HttpPostRequest(CookieManager cookieManager, URL url, Proxy proxy, StringParams urlParams,
            DataParams bodyParams) throws IOException, URISyntaxException {
        super(cookieManager, url, proxy);
        m_urlParams = urlParams;
        m_bodyParams = bodyParams;
        m_hasWritten = false;
        url = HttpUtils.addParamsToUrl(url, urlParams);

        m_conn = (HttpURLConnection) url.openConnection(proxy);
        m_conn.setRequestMethod("POST");
    }

    public StringParams getUrlParams() {
        return m_urlParams;
    }

    public DataParams getBodyParams() {
        return m_bodyParams;
    }

    @Override
    public HttpRequest copy(StringParams updateParams, URL url)
            throws IOException, URISyntaxException {
        StringParams copyUrlParams = null;
        DataParams copyBodyParams = null;
        if (url != null) {
            m_url = url;
        }
        if (m_urlParams != null) {
            copyUrlParams = new StringParams();
            copyUrlParams.putAll(m_urlParams);
        }
        if (m_bodyParams != null) {
            copyBodyParams = new DataParams();
            copyBodyParams.putAll(m_bodyParams);
        }
        // Each update goes to the body map if it already holds the key, else to the URL map if
        // that holds it, else it is dropped; a key in both maps is updated only in the body.
        // Example: url {a=1}, body {b=2}, updates {a=3, c=4} give url {a=3} and body {b=2}.
        if (updateParams != null) {
            for (Map.Entry<String, StringPart> entry : updateParams.entrySet()) {
                StringPart part = entry.getValue();
                if ((copyBodyParams != null)
                        && (copyBodyParams.containsKey(entry.getKey()))) {
                    copyBodyParams.put(entry.getKey(), part);
                } else if ((copyUrlParams != null)
                        && (copyUrlParams.containsKey(entry.getKey()))) {
                    copyUrlParams.put(entry.getKey(), part);
                }
            }
        }
        HttpRequest newRequest = getNewRequest(m_url, m_proxy, copyUrlParams,
                copyBodyParams);
        newRequest.setHeaders(m_headers);
        return newRequest;
    }

    protected HttpRequest getNewRequest(URL url, Proxy proxy,
            StringParams urlParams, DataParams bodyParams) throws IOException,
            URISyntaxException {
        return new HttpPostRequest(m_cookieManager, url, proxy, urlParams, bodyParams);
    }

    @Override
    public void connect() {
        if (m_hasConnected) {
            return;
        }

        if (!m_hasWritten) {
            m_hasWritten = true;
            // Cookies are headers, so they must be set before the body opens the connection.
            setCookies();
            m_conn.setDoOutput(true);
            m_conn.setRequestProperty("Connection", "Keep-Alive");
            m_conn.setRequestProperty("Cache-Control", "no-cache");

            if (m_bodyParams != null) {
                // Only a single body part is supported
                Preconditions.checkState(m_bodyParams.size() == 1);
                try (DataOutputStream ds = new DataOutputStream(
                        m_conn.getOutputStream())) {
                    for (Map.Entry<String, BasePart> entry : m_bodyParams
                            .entrySet()) {
                        BasePart part = entry.getValue();
                        // If the single part has no data, the output stream is still opened and
                        // the body is sent empty.
                        if (part.hasData()) {
                            part.write(ds);
                        }
                    }
                    ds.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        super.connect();
    }
}
