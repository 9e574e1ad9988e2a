/*
 * Command-line entry point: loading the class configures console logging, and each instance builds
 * a registry of command objects keyed by the names they report. run treats the first argument as
 * the command name, parses the rest against that command's options combined with the session
 * options, and builds a Session only when the command asks for one. It then returns the last HTTP
 * request the command made. Parse, value and server-response failures are logged as localized
 * messages and rethrown, and main turns any Exception into exit code 1.
 */
package com.elverel.tabcmd;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.elverel.commandline.commons.AmbiguousOptionException;
import com.elverel.commandline.commons.ArgToObscure;
import com.elverel.commandline.commons.BadValueException;
import com.elverel.commandline.commons.CommandLineUtils;
import com.elverel.commandline.commons.IntegerFormatException;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.WinConsoleCodepageToCharset;
import com.elverel.productversion.ProductVersion;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.commands.AddUsers;
import com.elverel.tabcmd.commands.CreateExtracts;
import com.elverel.tabcmd.commands.CreateGroup;
import com.elverel.tabcmd.commands.CreateProject;
import com.elverel.tabcmd.commands.CreateSite;
import com.elverel.tabcmd.commands.CreateSiteUsers;
import com.elverel.tabcmd.commands.CreateUsers;
import com.elverel.tabcmd.commands.DecryptExtracts;
import com.elverel.tabcmd.commands.Delete;
import com.elverel.tabcmd.commands.DeleteExtracts;
import com.elverel.tabcmd.commands.DeleteGroup;
import com.elverel.tabcmd.commands.DeleteProject;
import com.elverel.tabcmd.commands.DeleteSite;
import com.elverel.tabcmd.commands.DeleteSiteUsers;
import com.elverel.tabcmd.commands.DeleteUsers;
import com.elverel.tabcmd.commands.EditDomain;
import com.elverel.tabcmd.commands.EditSite;
import com.elverel.tabcmd.commands.EncryptExtracts;
import com.elverel.tabcmd.commands.Export;
import com.elverel.tabcmd.commands.Get;
import com.elverel.tabcmd.commands.GetBashAutocompleteFileForTabcmd;
import com.elverel.tabcmd.commands.Help;
import com.elverel.tabcmd.commands.InitialUser;
import com.elverel.tabcmd.commands.ListDomains;
import com.elverel.tabcmd.commands.ListSites;
import com.elverel.tabcmd.commands.Login;
import com.elverel.tabcmd.commands.Logout;
import com.elverel.tabcmd.commands.MaterializeViews;
import com.elverel.tabcmd.commands.Publish;
import com.elverel.tabcmd.commands.PublishSamples;
import com.elverel.tabcmd.commands.ReencryptExtracts;
import com.elverel.tabcmd.commands.RefreshExtracts;
import com.elverel.tabcmd.commands.RemoveUsers;
import com.elverel.tabcmd.commands.ResetOpenIdSub;
import com.elverel.tabcmd.commands.RunSchedule;
import com.elverel.tabcmd.commands.SetSetting;
import com.elverel.tabcmd.commands.SyncGroup;
import com.elverel.tabcmd.commands.TabcmdCommand;
import com.elverel.tabcmd.commands.UpgradeThumbnails;
import com.elverel.tabcmd.commands.ValidateSiteSamlIdpMetadata;
import com.elverel.tabcmd.commands.Version;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.HttpUtils;
import com.elverel.tabcmd.session.Session;
import com.elverel.tabcmd.session.SessionOptions;

import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tabcmd
{
    /**
     * Assigned inside initializeLogging from the static initializer, so it is set before any
     * static method or constructor of this class can use it.
     */
    private static Logger s_logger;

    public static final String CLI_NAME = "tabcmd";
    
    /**
     * Each entry must have a public no-argument constructor and must be a TabcmdCommand. Otherwise
     * newCommandRegistry fails for every caller, including help and name listing.
     */
    @SuppressWarnings("rawtypes")
    private static Class[] s_commands = { 
        AddUsers.class,
        CreateExtracts.class,
        CreateGroup.class,
        CreateSite.class,
        CreateSiteUsers.class,
        CreateProject.class,
        CreateUsers.class,
        DecryptExtracts.class,
        Delete.class,
        DeleteExtracts.class,
        DeleteGroup.class,
        DeleteProject.class,
        DeleteSite.class,
        DeleteSiteUsers.class,
        DeleteUsers.class,
        EditDomain.class,
        EditSite.class,
        EncryptExtracts.class,
        Export.class,
        Get.class,
        GetBashAutocompleteFileForTabcmd.class,
        Help.class,
        InitialUser.class,
        ListDomains.class,
        ListSites.class,
        Login.class,
        Logout.class,
        MaterializeViews.class,
        Publish.class,
        PublishSamples.class,
        ReencryptExtracts.class,
        RefreshExtracts.class,
        RemoveUsers.class,
        ResetOpenIdSub.class,
        UpgradeThumbnails.class,
        RunSchedule.class,
        SetSetting.class,
        SyncGroup.class,
        ValidateSiteSamlIdpMetadata.class,
        Version.class
    };    

    /**
     * Built once per instance, so commands are shared across one run call but not between Tabcmd
     * objects.
     */
    private HashMap<String, TabcmdCommand> m_commandRegistry;

    /**
     * @return list of command names
     */
    public static Set<String> getCommandNames()
    {
        // Builds a whole new registry, instantiating every command class, just to read its keys.
        return newCommandRegistry().keySet();
    }

    /**
     * Get the command for a given name
     * 
     * @param commandName
     *            the name of the command
     * @return the command
     */
    public static TabcmdCommand getCommand(String commandName)
    {
        // Lowercases the given name before lookup, so "Login" and "login" find the same entry if
        // the registry key is lowercase. A null name throws, and an unknown name returns null.
        return newCommandRegistry().get(commandName.toLowerCase());
    }

    public static void main(String[] args)
    {
        // Stays 0 unless run throws an Exception. Errors are not caught here and propagate past
        // System.exit.
        int exitCode = 0;
        try
        {
            new Tabcmd().run(args);
        }
        catch(Exception exc)
        {
            // run has already logged most failures, so only the exit status is set here.
            exitCode = 1;
        }

        System.exit(exitCode);
    }

    /**
     * Option spellings whose values are hidden when the command line is written to the debug log.
     */
    private static final Set<ArgToObscure> ARGS_TO_OBSCURE;

    static
    {
        // Must come first so that the logger and console appenders exist before anything else in
        // the class logs.
        initializeLogging();

        // Covers the long option, its "--pa" form and the "-p" short option, so a password given
        // any of these ways is not written to the log.
        final ArgToObscure obscuredPasswords = new ArgToObscure("--password", "--pa", Optional.of("-p"));
        // The database password has no short option, hence the empty Optional.
        final ArgToObscure obscuredDbPasswords = new ArgToObscure("--db-password", "--db-p", Optional.empty());
        ARGS_TO_OBSCURE = ImmutableSet.of(obscuredPasswords, obscuredDbPasswords);
    }

    /**
     * Order matters: the configuration property, then the logger, then the extra appenders, then
     * the header, so the header already goes through the configured output.
     */
    private static void initializeLogging()
    {
        // The configuration file must be set before the first logger is obtained.
        System.setProperty("log4j.configurationFile",
                Tabcmd.class.getResource("log4j2.xml").toString());

        s_logger = LoggerFactory.getLogger(Tabcmd.class);

        // Adds console output on top of whatever log4j2.xml configures.
        addAppenders();

        printLoggingHeader();
    }

    /**
     * Default constructor, initializes command registry
     */
    public Tabcmd()
    {
        // Disable DHE for TLS connections, on top of the platform's disabled algorithms
        Security.setProperty("jdk.tls.disabledAlgorithms", Security.getProperty("jdk.tls.disabledAlgorithms") + ", DHE");
        // The DHE exclusion above is set before the registry is built or any command can open a
        // TLS connection.
        m_commandRegistry = newCommandRegistry();
    }

    /**
     * @return HashMap that maps command name to Command instance
     */
    public static HashMap<String, TabcmdCommand> newCommandRegistry()
    {
        // Keys come from each command's getName. If two classes report the same name, the later
        // one in s_commands replaces the earlier.
        HashMap<String, TabcmdCommand> commandRegistry = new HashMap<String, TabcmdCommand>();

        try
        {
            for(@SuppressWarnings("rawtypes")
            Class cmd : s_commands)
            {
                @SuppressWarnings("unchecked")
                TabcmdCommand command = TabcmdCommand.class.cast(cmd.getConstructor().newInstance());
                // Each command is a single shared instance per registry, so commands keep no
                // per-call state in fields unless the caller builds a new registry.
                commandRegistry.put(command.getName(), command);
            }
        }
        catch(InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exc)
        {
            // Reflection failures become an unchecked runtime exception so callers need not handle
            // them. A class that is not a TabcmdCommand makes the cast throw ClassCastException,
            // which is not caught here.
            throw new TableauRuntimeException(new ServerStatusInfo(new TableauErrorCode(308140186), 
                                                                   TableauErrorSource.NeedsClassification, 
                                                                   TableauStatusCode.UNKNOWN), 
                                              exc);
        }

        return commandRegistry;
    }

    /**
     * Runs the appropriate command given the arguments. If the command requires
     * a session, then a new session will also be created.
     * 
     * @param argArray
     *            command line arguments
     * @return Last HttpRequest that was made, if any
     */
    public HttpRequest run(String[] argArray)
    {
        // Stays null for help, for unknown commands and for commands that make no request.
        HttpRequest lastRequest = null;
        // Password values are replaced before logging. The dash check below still sees the raw
        // arguments.
        s_logger.debug("run as: " + CLI_NAME +
                " " + Joiner.on(" ").join(CommandLineUtils.cleanseCommandLine(argArray, ARGS_TO_OBSCURE)));
        // Only warns; processing continues with the arguments unchanged.
        checkForEasilyConfusedDashes(argArray);

        // Copy all the arguments into a list so we can take them out as we go.
        List<String> args = new ArrayList<String>();
        // A mutable copy is needed because the command name is removed before option parsing.
        for(String arg : argArray)
        {
            args.add(arg);
        }

        try
        {
            // The help request is checked anywhere in the arguments. For example, "login -s x -h"
            // shows general help and never runs login, and lastRequest stays null.
            Help           help = new Help();

            // If there's no command at all, or they want help, then just show help
            if(args.isEmpty() || args.contains("-h") || args.contains("--help"))
            {
                help.execute(null, null, null);
            }
            else
            {
                // The first token is the command name - grab it and strip it out.
                String commandName = args.remove(0);
        
                // Captured before lookup so the error message below can list every valid name.
                Set<String> commands          = m_commandRegistry.keySet();
                TabcmdCommand     command           = m_commandRegistry.get(commandName.toLowerCase());
                boolean           unknownCommand    = false;

                if(command == null)
                {
                    // Help receives the unknown name as its argument before the error is raised.
                    help.execute(null, null, Arrays.asList(commandName));
                    unknownCommand = true;
                }
                else
                {
                    // Each command adds its own options to the shared session options, so session
                    // flags are accepted by every command.
                    CommandLine commandLine =
                        CommandLineUtils.parse(command.getOptions(SessionOptions.getOptions()), args);

                    // Holds the tokens left after options are consumed. These are the command's
                    // positional arguments.
                    final List<String> remainingArgs = commandLine.getArgList();
                    Session session = null;

                    if(command.needsSession())
                    {
                        // The session file path comes from a system property and may be null.
                        session = new Session(System.getProperty("session.file"), commandLine);
                    }

                    lastRequest = command.execute(session, commandLine, remainingArgs);
                }

                // Raised after help output so the user sees both. The IllegalArgumentException
                // catch below rethrows it without extra logging.
                if(unknownCommand)
                {
                    throw new IllegalArgumentException(String.format(
                        "Unable to find '%s', available commands: %s", commandName, String.join(", ", commands)));
                }
            }
        }
        catch(AlreadySelectedException exc)
        {
            // AlreadySelectedException extends ParseException, so it must be caught before the
            // general ParseException handler.
            s_logger.error(TabcmdLocalizedString.getString("tabcmd.mutually_exclusive_options",
                                                               exc.getOptionGroup().getSelected(),
                                                               exc.getOption().getLongOpt()));
            // The message was already logged in localized form, so the wrapper carries an empty
            // message and the cause.
            throw new ReportableException("", exc);
        }
        catch(AmbiguousOptionException exc)
        {
            // Lists every option name the abbreviated argument matched.
            final ReportableException reportableException = new ReportableException(TabcmdLocalizedString.getString("tabcmdparser.errors.ambiguous_option",
                                                               exc.getArg(),
                                                               Joiner.on(", ").join(exc.getMatchedOptions())));
            s_logger.error(reportableException.getMessage());
            throw reportableException;
        }
        catch(IntegerFormatException exc)
        {
            // Simple error reporting
            final ReportableException reportableException = new ReportableException(TabcmdLocalizedString.getString("commandlineutils.errors.not_integer",
                                                               exc.getIntString(),
                                                               exc.getOption()));
            s_logger.error(reportableException.getMessage());
            throw reportableException;
        }
        catch(BadValueException exc)
        {
            // Simple error reporting
            final ReportableException reportableException = new ReportableException(TabcmdLocalizedString.getString("commandlineutils.errors.bad_value",
                                                               exc.getOption(),
                                                               exc.getValue(),
                                                               Joiner.on(", ").join(exc.getAllowedValues())));

            s_logger.error(reportableException.getMessage());
            throw reportableException;
        }
        catch(ParseException exc)
        {
            s_logger.error(exc.getMessage());
            throw new ReportableException("", exc);
        }
        catch(ReportableException exc)
        {
            // Simple error reporting
            s_logger.error(exc.getMessage());
            // Rethrown unchanged after its message is logged.
            throw exc;
        }
        catch(ResponseException exc)
        {
            // The error text is pulled from the failed request's response before the exception is
            // rethrown.
            s_logger.error(
                    TabcmdLocalizedString.getString("publish.errors.unexpected_server_response",
                                                    HttpUtils.getErrorMessageFromResponse(exc.getRequest())));
            throw exc;
        }
        catch(IllegalArgumentException exc)
        {
            // It is a check mechanism for a not well formed command
            throw exc;
        }
        catch(Throwable exc)
        {
            // Console users see only the exception type and message. The stack trace goes to the
            // debug log alone.
            s_logger.error(String.format("Uncaught exception %s: %s ",
                    exc.getClass().getSimpleName(),
                    exc.getMessage()));
            s_logger.error("See the logs for the stacktrace.");

            s_logger.debug("Top level exception caught:", exc);
            throw exc;
        }
        finally
        {
            // Runs on success and on every failure path, so each run ends with a timestamp in the
            // debug log.
            s_logger.debug("Finished at "+(new Date()));
        }

        return lastRequest;
    }

    private static void printLoggingHeader()
    {
        s_logger.debug("=====================================================================");
        s_logger.debug(String.format("====>> Starting Tabcmd %s at %s <<====", 
                    ProductVersion.getVersionString(), new Date()));
        s_logger.debug(String.format("Build %s", ProductVersion.getBuildString()));
        // Created only to read the encoding that System.out would use. It is left unclosed because
        // closing it would close System.out.
        OutputStreamWriter osw = new OutputStreamWriter(System.out);
        s_logger.debug("System.out encoding: " + osw.getEncoding());
        // The codepage properties are read as set by the launcher. A missing property logs as
        // null.
        s_logger.debug("Console codepage: " + System.getProperty("console.codepage"));
        s_logger.debug("Codepage identifier code: " + System.getProperty("console.codepage.code"));
        s_logger.debug("Default locale: " + Locale.getDefault().toString());
        s_logger.debug("Display language: " + Locale.getDefault().getDisplayLanguage());
    }

    private static void addAppenders()
    {
        // Casts to the log4j core context, so a log4j core implementation must be on the
        // classpath.
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        String consoleCodepageNumber = System.getProperty("console.codepage.code");
        // A null charset leaves both layouts on the platform default encoding.
        final Charset charset = WinConsoleCodepageToCharset.getCharset(consoleCodepageNumber);
        // Logged only when a codepage was given but no charset matched. An absent property is
        // silent.
        if(charset == null && consoleCodepageNumber != null) 
        {
            s_logger.debug("Encoding that matches the codepage with identifier " + consoleCodepageNumber + 
                    " could not be found. Attempting to use default system encoding");
        }

        // stdout
        PatternLayout.Builder stdoutlayoutBuilder = PatternLayout.newBuilder().withPattern("===== %m%n");
        // Applied only when a charset is known.
        if(charset != null) 
        {
            stdoutlayoutBuilder.withCharset(charset);
        }
        // Accepts exactly INFO. Ordinary user-facing messages go to stdout with the "====="
        // prefix, and debug output reaches neither console appender added here.
        ConsoleAppender stdoutAppender = ConsoleAppender.newBuilder()
                .setName("stdout")
                .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                .setLayout(stdoutlayoutBuilder.build())
                .setFilter(LevelRangeFilter.createFilter(Level.INFO,
                        Level.INFO, Filter.Result.ACCEPT, Filter.Result.DENY))
                .build();
        // Appenders built programmatically must be started before use, or they drop events.
        stdoutAppender.start();
        context.getRootLogger().addAppender(stdoutAppender);

        // stderr
        PatternLayout.Builder stderrlayoutBuilder = PatternLayout.newBuilder().withPattern("  *** %m%n");
        if(charset != null) 
        {
            stderrlayoutBuilder.withCharset(charset);
        }
        // Accepts WARN and ERROR, which appear on stderr with the "***" prefix, so warnings and
        // errors stay apart from the INFO stream.
        ConsoleAppender stderrAppender = ConsoleAppender.newBuilder()
                .setName("stderr")
                .setTarget(ConsoleAppender.Target.SYSTEM_ERR)
                .setLayout(stderrlayoutBuilder.build())
                .setFilter(LevelRangeFilter.createFilter(null,
                        Level.WARN, Filter.Result.ACCEPT, Filter.Result.DENY))
                .build();
        stderrAppender.start();
        context.getRootLogger().addAppender(stderrAppender);
    }

    /**
     * Make users aware that they are using an unintended dash within an argument that they 
     * provide. ex: A user may try to provide an argument --refresh-tasks-selection with an
     * en dash and the unexpected character may be difficult to discern.
     * 
     * @param argArray command line arguments
     */
    private void checkForEasilyConfusedDashes(String[] argArray)
    {
        // The four Unicode dash characters that resemble a hyphen but are not one.
        final List<String> invalidDashes = ImmutableList.of("\u2012", "\u2013", "\u2014", "\u2015");
        for(String arg : argArray)
        {
            // Collects the look-alike dashes present in this argument. Any match triggers the
            // warning once per argument, however many dashes it has.
            final List<String> violations = invalidDashes.stream().filter(arg::contains).collect(Collectors.toList());
            if(!violations.isEmpty())
            {
                // Written at WARN, so it also reaches stderr through the console appender.
                s_logger.warn(String.format("Detected an invalid dash in argument: %s", arg));
                final String warning = TabcmdLocalizedString.getString("tabcmdparser.warning.unexpected_dash", arg);
                // Printed directly to stdout as well, without the log prefix, so the localized
                // hint appears even if logging output is filtered.
                System.out.println(warning);
            }
        }
    }

}
