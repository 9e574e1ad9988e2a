/*
 * Sends a multipart/form-data body. On the first connect() each body part that has data is framed
 * by a random boundary and written with its own headers, then a closing delimiter ends the form
 * and the base connect() proceeds; getNewRequest keeps copies multipart.
 */
package com.elverel.tabcmd.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class HttpMultipartPostRequest extends HttpPostRequest {

    public HttpMultipartPostRequest(CookieManager cookieManager, URL url, Proxy proxy,
            StringParams urlParams, DataParams bodyParams) throws IOException,
            URISyntaxException {
        super(cookieManager, url, proxy, urlParams, bodyParams);
    }

    @Override
    protected HttpRequest getNewRequest(URL url, Proxy proxy,
            StringParams urlParams, DataParams bodyParams) throws IOException,
            URISyntaxException {
        return new HttpMultipartPostRequest(m_cookieManager, url, proxy, urlParams, bodyParams);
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
            // Every header, including the boundary Content-Type below, must be set before
            // getOutputStream starts the connection; m_hasWritten keeps a repeated call from
            // writing the body again.
            m_conn.setDoOutput(true);
            m_conn.setRequestProperty("Connection", "Keep-Alive");
            m_conn.setRequestProperty("Cache-Control", "no-cache");

            final String end = "\r\n";
            final String twoHyphens = "--";
            // A fresh boundary is generated on each write and must match both the header and every
            // delimiter in the body.
            String boundary = HttpUtils.createRandomBoundary();
            m_conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            try (DataOutputStream ds = new DataOutputStream(
                    m_conn.getOutputStream())) {
                if (m_bodyParams != null) {
                    for (Map.Entry<String, BasePart> entry : m_bodyParams
                            .entrySet()) {
                        BasePart part = entry.getValue();
                        // A part without data is skipped along with its boundary, so no empty
                        // section is sent; if no part qualifies, only the closing delimiter is
                        // written.
                        if (part.hasData()) {
                            // Boundaries are designated by '--' + the random
                            // label
                            // that was generated earlier in the stream.
                            ds.writeBytes(twoHyphens + boundary + end);
                            part.writeMultiPart(ds, end);
                        }
                    }
                }

                // Adds the end of form that will indicate there are no more
                // fields coming.
                ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
                ds.flush();
            } catch (IOException e) {
                // connect() declares no checked exceptions, so write failures surface unchecked.
                throw new RuntimeException(e);
            }
        }
        super.connect();
    }
}
