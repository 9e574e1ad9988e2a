/*
 * Posts an OpenID sub reset request for one user given by --target-username, or a reset-all
 * request when --all is given. execute checks --target-username first, so if both options are
 * present only that user is reset. With neither option it returns null without logging in or
 * sending anything. Both helpers put format=xml in the URL parameters, post, and log the message
 * taken from the response.
 */
package com.elverel.tabcmd.commands;

import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.DataParams;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class ResetOpenIdSub extends TabcmdCommand {

    /**
     * These constants are shared by getOptions and execute, which keeps the registered flags and
     * the lookups in step.
     */
    private static final String TARGET_USERNAME_OPTION = "target-username";
    private static final String ALL_OPTION = "all";

    @Override
    public String getName() {
        return "reset_openid_sub";
    }

    @Override
    public String getUsage() {
        return "tabcmd reset_openid_sub [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("resetopenidsub.short_description");
    }

    @Override
    public String getDescription() {
        return getShortDescription();
    }

    @Override
    public HttpRequest execute(Session session, CommandLine cmdline, List<String> tokens) {
        if (cmdline.hasOption(TARGET_USERNAME_OPTION)) {
            String targetUsername = cmdline.getOptionValue(TARGET_USERNAME_OPTION);
            session.login();
            return resetOpenIdSub(session, targetUsername);
        } else if (cmdline.hasOption(ALL_OPTION)) {
            session.login();
            return resetAllOpenIdSubs(session);
        }

        // Callers receive null here, not a request, when neither option was given.
        return null;
    }

    private HttpRequest resetOpenIdSub(Session session, String targetUsername) {
        StringParams urlParams = session.getDefaultUrlParams();
        // Unlike the other commands here, format travels as a URL parameter rather than a body
        // part.
        urlParams.putStringPart("format", "xml");

        DataParams bodyParams = session.getDefaultBodyParams();
        bodyParams.putStringPart("username", targetUsername);

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.RESET_OPENID_SUB,
                urlParams, bodyParams);
        request = session.execute(request);
        m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));

        return request;
    }

    private HttpRequest resetAllOpenIdSubs(Session session) {
        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart("format", "xml");

        // Only the default body parameters are sent; the endpoint alone selects every user.
        DataParams bodyParams = session.getDefaultBodyParams();

        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.RESET_ALL_OPENID_SUBS,
                urlParams, bodyParams);
        request = session.execute(request);
        m_logger.info(HttpUtils.getMessageFromErrorXml(request.getResponseString()));

        return request;
    }

    @Override
    public Options getOptions(Options options) {
        OptionBuilder.withLongOpt(TARGET_USERNAME_OPTION);
        OptionBuilder.withDescription(m_i18n.getString("resetopenidsub.options.targetusername"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("USERNAME");
        options.addOption(OptionBuilder.create());

        // No hasArg call is made, so --all is a plain switch.
        OptionBuilder.withLongOpt(ALL_OPTION);
        OptionBuilder.withDescription(m_i18n.getString("resetopenidsub.options.all"));
        options.addOption(OptionBuilder.create());

        return options;
    }
}
