/*
 * Logs in, requests the site list as XML and logs one message line per site with its name and URL
 * namespace. With --get-extract-encryption-mode, a longer message that also carries the site's
 * extract encryption mode is used whenever the response includes that element.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Lists the available sites on the server.
 */
public class ListSites extends TabcmdCommand {
    @Override
    public String getName() {
        return "listsites";
    }

    @Override
    public String getUsage() {
        return "tabcmd listsites [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("listsites.short_description");
    }

    @Override
    public String getDescription() {
        return m_i18n.getString("listsites.short_description");
    }

    @Override
    public HttpRequest execute(final Session session, final CommandLine commandLine, final List<String> remainingArgs) {
        session.login();
        // The status message includes the session's username.
        m_logger.info(m_i18n.getString("listsites.status", session.getUsername()));

        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart("format", "xml");
        HttpRequest request = session.createRequest(Session.RequestType.GET, ServerApi.LIST_SITES, urlParams, null);
        // The returned request carries the response that is read as XML below and then returned to
        // the caller.
        request = session.execute(request);

        final Document doc = request.getXMLResponse();
        final StringBuilder sb = new StringBuilder();
        for (final Element element : doc.getRootElement().elements("site")) {

            final Node nameNode = element.selectSingleNode("name");
            final Node urlNode = element.selectSingleNode("url_namespace");

            // Sites missing a name or url_namespace element are left out of the output.
            if (nameNode != null && urlNode != null) {
                final String displayName = nameNode.getText();
                String displayUrl = urlNode.getText();
                // if url is blank, for the default site, output an empty url string, otherwise, we output space and its confusing
                if (displayUrl.isEmpty()) {
                    displayUrl = "\"\"";
                }

                Node extractEncryptionModeNode = null;
                if (commandLine.hasOption("get-extract-encryption-mode")) {
                  extractEncryptionModeNode = element.selectSingleNode("extract_encryption_mode");
                }

                // The node is null either when the flag is absent or when a site has no
                // extract_encryption_mode element; in both cases that site uses the short message.
                if (extractEncryptionModeNode == null) {
                  // simply report sites
                  sb.append(m_i18n.getString("listsites.output", m_nl, displayName, displayUrl));
                }
                else {
                  // list encryption mode with sites
                  sb.append(m_i18n.getString("listsites.output_extended", m_nl, displayName, displayUrl, extractEncryptionModeNode.getText()));
                }
            }
        }

        m_logger.info(sb.toString());

        return request;
    }

    @Override
    public Options getOptions(Options options) {
        // A plain flag with no short name and no argument, so only the long form turns it on.
        OptionBuilder.withLongOpt("get-extract-encryption-mode");
        OptionBuilder.withDescription(m_i18n.getString("listsites.options.get_extract_encryption_mode"));
        options.addOption(OptionBuilder.create());

        return options;
    }
}
