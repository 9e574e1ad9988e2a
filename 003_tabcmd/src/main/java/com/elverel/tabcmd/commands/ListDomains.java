/*
 * Logs in, fetches the server's domain list as XML and logs a header followed by one tab-separated
 * line per domain, giving its id, short name and name.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ListDomains extends TabcmdCommand
{
    @Override
    public String getName()
    {
        return "listdomains";
    }

    @Override
    public String getUsage()
    {
        return "tabcmd listdomains [options]";
    }

    @Override
    public String getShortDescription()
    {
        return m_i18n.getString("listdomains.description");
    }

    @Override
    public String getDescription()
    {
        return m_i18n.getString("listdomains.description");
    }
    
    @Override
    public HttpRequest execute(final Session session, final CommandLine commandLine, final List<String> remainingArgs)
    {
        session.login();
        m_logger.info(m_i18n.getString("listdomains.status"));
        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart("format", "xml");
        HttpRequest request = session.createRequest(Session.RequestType.GET, ServerApi.LIST_DOMAINS, urlParams, null);        
        request = session.execute(request);
        final Document doc = request.getXMLResponse();
        
        // The header reuses the editdomain.output message, given the line separator and a tab as
        // its arguments.
        StringBuilder sb = new StringBuilder(m_i18n.getString("editdomain.output", m_nl, "\t"));
        for (final Element element : doc.getRootElement().elements("domain")) {
            final Node idNode = element.selectSingleNode("id");
            final Node nameNode = element.selectSingleNode("name");
            final Node shortnameNode = element.selectSingleNode("shortname");
    
            // A domain element lacking id, name or shortname is skipped silently.
            if (idNode != null && nameNode != null && shortnameNode != null) {
                // The short name is left-aligned and padded to eight characters, so id 2 with
                // short name ad prints 2, a tab, ad plus six spaces, two tabs, then the name.
                sb.append(String.format("%s\t%-8s\t\t%s%n", idNode.getText(), shortnameNode.getText(), nameNode.getText()));
            }
        }
        
        m_logger.info(sb.toString());

        return request;
    }
}
