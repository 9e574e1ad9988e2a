/*
 * Command that changes a domain's name and/or nickname on the server by id and prints the domain
 * as the server returns it. execute copies the three option values into instance fields, rejects a
 * call that has neither a name nor a nickname, logs in, and posts all three values. It then
 * formats the XML reply into a header plus one row. getOptions defines the id, name and nickname
 * options that execute reads.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Node;

public class EditDomain extends TabcmdCommand {

    /**
     * Filled from the command line on each execute call and read only within that call.
     */
    private String m_domainId;
    private String m_domainShortname;
    private String m_domainName;

    @Override
    public String getName() {
        return "editdomain";
    }

    @Override
    public String getUsage() {
        return "tabcmd editdomain [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("editdomain.short_description");
    }

    @Override
    public String getDescription() {
        return m_i18n.getString("editdomain.description", "listdomains");
    }

    @Override
    public HttpRequest execute(Session session, CommandLine commandLine, List<String> remainingArgs) {
        m_domainId = commandLine.getOptionValue("id");
        m_domainName = commandLine.getOptionValue("name");
        m_domainShortname = commandLine.getOptionValue("nickname");

        // Only the case where both name and nickname are missing is rejected. The id is not
        // checked here.
        if (m_domainShortname == null && m_domainName == null) {
            throw new ReportableException(m_i18n.getString("editdomain.errors.requires_nickname_name", "nickname", "name"));
        }

        session.login();

        m_logger.info(m_i18n.getString("editdomain.status", m_domainId));

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("format", "xml");
        bodyParams.putStringPart("domain_id", m_domainId);
        bodyParams.putStringPart("domain_name", m_domainName);
        bodyParams.putStringPart("domain_shortname", m_domainShortname);

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.EDIT_DOMAIN, null, bodyParams);
        request = session.execute(request);

        Document doc = request.getXMLResponse();

        // Success is logged as soon as execute returns, before the reply is inspected.
        m_logger.info(m_i18n.getString("common.output.succeeded"));
        StringBuilder sb = new StringBuilder(m_i18n.getString("editdomain.output", m_nl, "\t"));
        Node idNode = doc.selectSingleNode("/domain/id");
        Node nameNode = doc.selectSingleNode("/domain/name");
        Node shortnameNode = doc.selectSingleNode("/domain/shortname");
        // A row is added only when id, name and shortname all exist. Otherwise just the header is
        // logged.
        if (idNode != null && nameNode != null && shortnameNode != null) {
            // The shortname is left-aligned in eight columns. For example, id 3, shortname hr and
            // name People give 3, a tab, hr plus six spaces, two tabs, People, then a line break.
            sb.append(String.format("%s\t%-8s\t\t%s%n", idNode.getText(), shortnameNode.getText(), nameNode.getText()));
        }
        m_logger.info(sb.toString());
        return request;
    }

    @Override
    public Options getOptions(Options options) {
        // OptionBuilder keeps static state, so each option's calls must end with create() before
        // the next option starts.
        OptionBuilder.withLongOpt("id");
        OptionBuilder.withDescription(m_i18n.getString("editdomain.options.id"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ID");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("name");
        OptionBuilder.withDescription(m_i18n.getString("editdomain.options.name"));
        // The argument is optional: --name with no value makes getOptionValue return null, so
        // execute treats it as missing.
        OptionBuilder.hasOptionalArg();
        OptionBuilder.withArgName("NAME");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("nickname");
        OptionBuilder.withDescription(m_i18n.getString("editdomain.options.nickname"));
        OptionBuilder.hasOptionalArg();
        OptionBuilder.withArgName("NICKNAME");
        options.addOption(OptionBuilder.create());

        return options;
    }
}
