package com.elverel.tabcmd;

import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A view session on the server: opened for one WORKBOOK/VIEW at a given size, it takes commands
 * and hands out the temp files they make, and is closed at the end of a try block.
 */
public class VizqlSession implements AutoCloseable {
    private final Log m_logger = LogFactory.getLog(getClass());
    private final Session m_session;
    private final String m_sessionUrl;

    public VizqlSession(Session session, String viewName, int width, int height) {
        m_session = session;
        // Starts from the session's default URL parameters; the size goes as "WIDTH,HEIGHT", e.g.
        // 800 by 600 gives "800,600".
        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart("view", viewName);
        urlParams.putStringPart(":size", String.format("%d,%d", width, height));
        // Opening the session uses createRequest; every later call uses createVizqlRequest under
        // m_sessionUrl.
        HttpRequest request = session.createRequest(Session.RequestType.POST, "vizql/sessions", urlParams, null);
        request = session.execute(request);
        // parse throws if the reply isn't a JSON object, so in that case no session object is
        // made.
        m_sessionUrl = "vizql/sessions/" + parse(request).get("sessionid");
    }

    /**
     * Posts a command to the view session.
     *
     * @return the JSON answer
     */
    public JSONObject executeCommand(String namespace, String command, DataParams body) {
        // For example, namespace "a" and command "b" give "vizql/sessions/ID/commands/a/b".
        String url = String.format("%s/commands/%s/%s", m_sessionUrl, namespace, command);
        HttpRequest request = m_session.createVizqlRequest(Session.RequestType.MULTIPARTPOST, url, null, body);
        return parse(m_session.execute(request));
    }

    /**
     * @return the executed request whose response is the temp file with the given key
     */
    public HttpRequest requestTempfile(String key) {
        StringParams urlParams = new StringParams();
        urlParams.putStringPart("key", key);
        // The key goes as a URL parameter; the caller reads the file from the returned request's
        // response.
        HttpRequest request = m_session.createVizqlRequest(Session.RequestType.GET, m_sessionUrl + "/tempfile", urlParams, null);
        return m_session.execute(request);
    }

    /**
     * Failures are only logged at debug level, so close never throws a RuntimeException on top of
     * the one that ended the try block.
     */
    @Override
    public void close() {
        try {
            m_session.execute(m_session.createVizqlRequest(Session.RequestType.DELETE, m_sessionUrl, null, null));
        } catch (RuntimeException exc) {
            // The server ends an abandoned view session by itself.
            m_logger.debug("Couldn't close view session " + m_sessionUrl, exc);
        }
    }

    /**
     * Invalid JSON and JSON of another type, such as an array, both become a
     * TableauRuntimeException holding the raw reply.
     */
    private JSONObject parse(HttpRequest request) {
        try {
            return (JSONObject) new JSONParser().parse(request.getResponseString());
        } catch (ParseException | ClassCastException exc) {
            // The error code marks this throw site.
            throw new TableauRuntimeException("Unexpected view session response: " + request.getResponseString(),
                    new ServerStatusInfo(new TableauErrorCode(1406722117), TableauErrorSource.NeedsClassification,
                            TableauStatusCode.UNKNOWN), exc);
        }
    }
}
