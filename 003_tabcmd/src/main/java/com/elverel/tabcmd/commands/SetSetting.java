/*
 * Turns one server setting on or off from a single positional token, where a leading "!" means
 * off. execute rejects zero or several tokens before logging in, then sends which, val and format
 * as URL parameters in a POST with no body.
 */
package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;

import java.util.List;

import org.apache.commons.cli.CommandLine;

public class SetSetting extends TabcmdCommand {

    @Override
    public String getName() {
        return "set";
    }

    @Override
    public String getUsage() {
        return "tabcmd set <SETTING> [options]";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("set.short_description");
    }

    @Override
    public String getDescription() {
        return m_i18n.getString("set.description");
    }

    @Override
    public HttpRequest execute(Session session, CommandLine cmdline, List<String> tokens) {
        if (tokens.isEmpty()) {
            throw new ReportableException(m_i18n.getString("set.errors.requires_setting_name", "set"));
        } else if (tokens.size() > 1) {
            throw new ReportableException(m_i18n.getString("set.errors.single_setting_name", "set"));
        }

        session.login();

        // For example "foo" gives which "foo" and val "1", while "!foo" gives which "foo" and val
        // "0". Only one "!" is removed, so "!!foo" gives which "!foo" and val "0".
        String which = tokens.get(0);
        String val = "1";
        if (which.startsWith("!")) {
            which = which.substring(1);
            val = "0";
        }
        // The status line shows val as "true" for "1" and "false" for "0", the only two values set
        // above.
        m_logger.info(m_i18n.getString("setsetting.status", which, val.equals("1") ? "true" : "false"));
        StringParams urlParams = session.getDefaultUrlParams();
        urlParams.putStringPart("which", which);
        urlParams.putStringPart("val", val);
        urlParams.putStringPart("format", "xml");
        HttpRequest request = session.createRequest(Session.RequestType.POST, ServerApi.SET_SETTING,
                urlParams, null);
        request = session.execute(request);
        // Success is logged once session.execute returns; the response content is not inspected
        // here.
        m_logger.info(m_i18n.getString("common.output.succeeded"));
        return request;
    }
}
