/*
 * Applies the session-related command-line options to a SessionData, and builds the option
 * definitions those options come from. parseCommandLine handles certificate checking, server,
 * site, user, password, proxy, timeout and cookie options in a fixed order. Whenever the server,
 * site or user changes, it clears the stored session id and authenticity token so the next command
 * must log in again. Malformed proxy, timeout or protocol values and unreadable password files are
 * rejected with a localized ReportableException. getOptions declares the matching options, with
 * cookie handled as a negated option group.
 */
package com.elverel.tabcmd.session;

import com.elverel.commandline.commons.LocalizedString;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabNegatedOptionGroup;
import com.elverel.commandline.commons.TabOptions;
import com.elverel.tabcmd.TabcmdLocalizedString;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for dispatching session options
 */
public class SessionOptions
{
    private final Log m_logger = LogFactory.getLog(getClass());
    private LocalizedString m_i18n = TabcmdLocalizedString.getInstance();

    /**
     * Applies session-related options from the command line to the session data
     */
    public void parseCommandLine(SessionData sessionData, CommandLine commandLine)
    {
        // Handle no-certcheck first so that any subsequently run commands can be affected by it
        if (commandLine.hasOption("no-certcheck"))
        {
            sessionData.setCertcheck(false);
        }

        // The server is handled before the site because the site branches below depend on whether
        // --server was given. setBaseUrl clears the session only when the URL really changes.
        if (commandLine.hasOption("server"))
        {
            setBaseUrl(sessionData, commandLine.getOptionValue("server"));
        }

        // Save whether a site was specified
        sessionData.setSiteSpecified(commandLine.hasOption("site"));

        // Site may have explicit "" value, so handle it before anything that depends on site being empty/null
        if (commandLine.hasOption("site"))
        {
            String siteNamespace = commandLine.getOptionValue("site");
            // Comparing with the stored namespace means repeating the same --site keeps the
            // existing session.
            if (!sessionData.getSiteNamespace().equals(siteNamespace))
            {
                // Changing the site clears authentication
                sessionData.setSessionId(null);
                sessionData.setAuthenticityToken(null);
                sessionData.setSiteNamespace(siteNamespace);
                // For example, --site sales gives the prefix "/t/sales", while an explicit empty
                // --site gives an empty prefix for the default site.
                sessionData.setSitePrefix(siteNamespace.isEmpty() ? "" : "/t/" + siteNamespace);
            }
        }
        else if (commandLine.hasOption("server"))
        {
            if (!sessionData.getSiteNamespace().isEmpty())
            {
                // Non-default Site set in different tabcmd invocation and server is changing, but site is NOT, so reset
                sessionData.setSiteNamespace("");
                sessionData.setSitePrefix("");
                sessionData.setSessionId(null);
                sessionData.setAuthenticityToken(null);
            }
        }

        // --username takes precedence over --use-certificate and sets certificate use to false.
        // --use-certificate alone clears the username to null. With neither option, the stored
        // values carry over.
        String oldUserName = sessionData.getUsername();
        boolean oldUseCertificate = sessionData.getUseCertificate();
        String newUserName = null;
        boolean newUseCertificate = false;
        if (commandLine.hasOption("username"))
        {
            newUserName = commandLine.getOptionValue("username");
        }
        else if (commandLine.hasOption("use-certificate"))
        {
            newUseCertificate = true;
        }
        else
        {
            // If no new username option specified, keep the same user name and cert value
            newUserName = oldUserName;
            newUseCertificate = oldUseCertificate;
        }


        // If the user is changing due to either --username or --use-certificate, force a login
        if (oldUseCertificate !=  newUseCertificate || !StringUtils.equalsIgnoreCase(oldUserName, newUserName))
        {
            // User changed, so set the user and clear any previous session
            sessionData.setUsername(newUserName);
            sessionData.setUseCertificate(newUseCertificate);
            sessionData.setAuthenticityToken(null);
            sessionData.setSessionId(null);
        }

        if (commandLine.hasOption("password"))
        {
            sessionData.setPassword( commandLine.getOptionValue("password"));
        }

        // Don't bother prompting for password if we're auth'ing with a certificate
        if (commandLine.hasOption("no-prompt") || sessionData.getUseCertificate())
        {
            // Prompting is only ever switched off here, never back on, so it keeps the SessionData
            // default of true unless --no-prompt is given or certificates are in use.
            sessionData.setPasswordPrompt(false);
        }

        // password-file is allowed without a username
        if (commandLine.hasOption("password-file"))
        {
            File passwordFile = new File(commandLine.getOptionValue("password-file"));
            try
            {
                // The whole file is read as UTF-8 and trimmed, so a trailing newline is not part
                // of the password. Because this runs after the --password step, the file's value
                // replaces any password given directly.
                String password = FileUtils.readFileToString(passwordFile, "UTF-8");
                sessionData.setPassword(password.trim());
            }
            catch (IOException exc)
            {
                // Can't read password file
                throw new ReportableException(m_i18n.getString("sessionoptions.errors.bad_password_file", passwordFile));
            }
        }

        if (commandLine.hasOption("proxy"))
        {
            String proxyArg = commandLine.getOptionValue("proxy");
            // The whole argument must match: the host may be any text without ':' and may even be
            // empty, and the port must be all digits. For example, "myproxy:8080" gives host
            // "myproxy" and port 8080, while "myproxy" alone is rejected.
            Pattern pattern = Pattern.compile("([^:]*):([0-9]+)");
            Matcher matcher = pattern.matcher(proxyArg);
            if (matcher.matches())
            {
                sessionData.setProxyHost( matcher.group(1));
                sessionData.setProxyPort( Integer.valueOf(matcher.group(2)));
            }
            else
            {
                // Reject malformed proxies
                throw new ReportableException(m_i18n.getString("sessionoptions.errors.bad_proxy_format", proxyArg));
            }
        }

        if (commandLine.hasOption("no-proxy"))
        {
            // Runs after --proxy, so giving both options leaves no proxy set.
            sessionData.setProxyHost(null);
            sessionData.setProxyPort(null);
        }

        if (commandLine.hasOption("timeout"))
        {
            String timeoutString = commandLine.getOptionValue("timeout");
            try
            {
                // Any integer text is accepted, including zero or negative values; non-numeric
                // text raises the bad_timeout error.
                sessionData.setTimeoutInSec(Integer.valueOf(timeoutString));
            }
            catch (NumberFormatException e)
            {
                throw new ReportableException(m_i18n.getString("sessionoptions.errors.bad_timeout", "--timeout", timeoutString));
            }
        }

        // process --cookie and --no-cookie last
        if (commandLine.hasOption("cookie"))
        {
            // --cookie wins if both options appear. With neither, the flag keeps the SessionData
            // default of true.
            sessionData.setSaveCookie(true);
        }
        else if (commandLine.hasOption("no-cookie"))
        {
            sessionData.setSaveCookie(false);
        }

    }

    private void setBaseUrl(SessionData sessionData, String serverString)
    {
        if (!serverString.contains("://"))
        {
            // Protocol is missing, so have to assume that they meant http
            serverString = "http://" + serverString;
        }
        // Separate out scheme
        Pattern pattern = Pattern.compile("([^/:]*)://(.*)");
        Matcher matcher = pattern.matcher(serverString);
        String url = null;
        if (matcher.matches())
        {
            String protocol = matcher.group(1);
            String path = matcher.group(2);
            if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
            {
                url = protocol + "://" + path;
                if (url.equalsIgnoreCase(sessionData.getBaseUrl()))
                {
                    return; // No change, to avoid re-login
                }
                sessionData.setBaseUrl(url);
                // Server URL changed, so clear any prior session
                sessionData.setSessionId(null);
                sessionData.setAuthenticityToken(null);
            }
            else
            {
                // Unknown protocol
                throw new ReportableException(m_i18n.getString("sessionoptions.errors.bad_protocol", protocol));
            }
        }
        else
        {
            m_logger.debug(String.format("Server name %s did not contain ://", serverString));
            // We should not see this in practical terms, so keep this an error
            throw new ReportableException(m_i18n.getString("sessionoptions.errors.ambiguous_scheme", "http://", "https://"));
        }
    }

    /**
     * Each OptionBuilder sequence sets static builder state that the following create call
     * consumes and resets, so each option must be fully described right before its own create
     * call.
     */
    public static TabOptions getOptions()
    {
        LocalizedString i18n = TabcmdLocalizedString.getInstance();
        TabOptions options = new TabOptions();

        // Options without a short letter pass null as the first argument.
        options.addOption("h", "help", false, i18n.getString("session.options.help"));
        options.addOption(null, "no-certcheck", false, i18n.getString("session.options.no-certcheck"));
        options.addOption("c", "use-certificate", false, i18n.getString("session.options.use-certificate"));

        OptionBuilder.withLongOpt("server");
        OptionBuilder.withDescription(i18n.getString("session.options.server"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("URL");
        options.addOption(OptionBuilder.create("s"));

        OptionBuilder.withLongOpt("username");
        OptionBuilder.withDescription(i18n.getString("session.options.username"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("USER");
        options.addOption(OptionBuilder.create("u"));

        OptionBuilder.withLongOpt("password");
        OptionBuilder.withDescription(i18n.getString("session.options.password"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PASSWORD");
        options.addOption(OptionBuilder.create("p"));

        OptionBuilder.withLongOpt("password-file");
        OptionBuilder.withDescription(i18n.getString("session.options.password-file"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("FILE");
        // password-file and timeout have no short form, so create is called without a letter.
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("site");
        OptionBuilder.withDescription(i18n.getString("session.options.site"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("SITEID");
        options.addOption(OptionBuilder.create("t"));

        OptionBuilder.withLongOpt("proxy");
        OptionBuilder.withDescription(i18n.getString("session.options.proxy"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("HOST:PORT");
        options.addOption(OptionBuilder.create("x"));

        options.addOption(null, "no-prompt", false, i18n.getString("session.options.no-prompt"));
        options.addOption(null, "no-proxy", false, i18n.getString("session.options.no-proxy"));


        // parseCommandLine reads this group through the "cookie" and "no-cookie" option names.
        options.addOptionGroup(new TabNegatedOptionGroup("cookie", i18n.getString("session.options.no-cookie")));

        OptionBuilder.withLongOpt("timeout");
        OptionBuilder.withDescription(i18n.getString("session.options.timeout"));
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("SECONDS");
        options.addOption(OptionBuilder.create());

        return options;

    }
}
