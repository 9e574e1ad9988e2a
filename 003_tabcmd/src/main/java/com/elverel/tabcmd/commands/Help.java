package com.elverel.tabcmd.commands;

import com.elverel.commandline.commons.TabOptions;
import com.elverel.commandline.commons.WinConsoleCodepageToCharset;
import com.elverel.productversion.ProductVersion;
import com.elverel.tabcmd.Tabcmd;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;
import com.elverel.tabcmd.session.SessionOptions;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Lists the available commands and their options.
 */
public class Help extends TabcmdCommand {
    private int m_outputCols = 80;

    public Help() {
        try {
            // A missing property passes null to parseInt, which throws NumberFormatException and
            // keeps the default of 80 unclamped.
            m_outputCols = Integer.parseInt(System.getProperty("console.cols"));
            // Example: 200 console columns gives 196, capped to 120; 50 gives 46, raised to 60.
            m_outputCols -= 4; // Output often starts with an indent of 4 and we want to keep all output on a single line.
            m_outputCols = Math.min(m_outputCols, 120); // Wrap the lines to maximum length of 120 characters to keep the output readable and line length easily controllable.
            m_outputCols = Math.max(m_outputCols, 60);  // Minimum length of 60 characters, below which even our wrapped help becomes unreadable.
        }
        catch (NumberFormatException e) {
            // Leave the default of 80.
        }
    }

    @Override
    public String getName() {
        return "help";
    }

    @Override
    public String getUsage() {
        return "tabcmd help <a command> | commands";
    }

    @Override
    public String getShortDescription() {
        return m_i18n.getString("help.short_description");
    }

    @Override
    public String getDescription() {
        return String.format("tabcmd help             -- " + getShortDescription() + "%n" +
                             "tabcmd help <a command> -- " + m_i18n.getString("help.description0") + "%n" +
                             "tabcmd help commands    -- " + m_i18n.getString("help.description1"));
    }

    @Override
    public boolean needsSession() {
        return false;
    }

    @Override
    public HttpRequest execute(final Session session, final CommandLine commandLine, final List<String> remainingArgs) {
        boolean unknownCommand = false;
        // With no arguments, help prints its own usage; with an unknown name, it prints an error
        // and then the command list.
        if (remainingArgs != null && !remainingArgs.isEmpty()) {
            final String helpCommandName = remainingArgs.get(0);
            final TabcmdCommand helpCommand = Tabcmd.getCommand(helpCommandName);

            if (helpCommand != null) {
                printCommandHelp(helpCommand);
            }
            else {
                // "commands" is not a registered command, so it reaches this branch and lists
                // commands without an error.
                if (!helpCommandName.equals("commands")) {
                    System.err.println(m_i18n.getString("help.errors.unknown_command", helpCommandName));
                    unknownCommand = true;
                }
                // Print a list of available commands.
                printVersionHeader();
                System.out.println(m_i18n.getString("help.available_commands"));
                int maxLen = 0;
                final List<String> visibleCommands = new ArrayList<String>();
                for (final String name : Tabcmd.getCommandNames()) {
                    final TabcmdCommand command = Tabcmd.getCommand(name);
                    if (!command.isHidden()) {
                        // The widest visible name sets the padding so the descriptions line up in
                        // one column.
                        maxLen = Math.max(maxLen, name.length());
                        visibleCommands.add(name);
                    }
                }
                Collections.sort(visibleCommands);
                for (final String name : visibleCommands) {
                    final TabcmdCommand command = Tabcmd.getCommand(name);
                    System.out.println(String.format("tabcmd %-" + maxLen + "s -- %s", name, command.getShortDescription()));
                }
                System.out.println();
                System.out.println(getUsage());
            }
        }
        else {
            printCommandHelp(this);
        }

        // Global options are printed after every kind of help output.
        printOptions(m_i18n.getString("help.global_options"), SessionOptions.getOptions());

        // The exception is thrown only after the full help has been printed, so the user still
        // sees the list while the exit reports failure.
        if (unknownCommand) {
            // Report the unknown command as a failure.
            throw new IllegalArgumentException();
        }

        return null;
    }

    private void printVersionHeader() {
        System.out.println(String.format("Tableau Server Command Line Utility -- %s", ProductVersion.getBuildString()));
        System.out.println();
    }

    private void printCommandHelp(final TabcmdCommand command) {
        printVersionHeader();
        final HelpFormatter formatter = new HelpFormatter();

        // Read the console codepage obtained by JVM
        String consoleCodepageNumber = System.getProperty("console.codepage.code");

        // Convert codepage to charset
        Charset charset = WinConsoleCodepageToCharset.getCharset(consoleCodepageNumber);
        
        // Print the help text i.e. command description using the correct codepage

        PrintWriter pw = null;

        if (charset != null) {
             // Autoflush is on, so the text is written before the System.out.println calls that
             // follow and ordering holds.
             pw = new PrintWriter(new OutputStreamWriter(System.out, charset), true);
        } else {
            pw = new PrintWriter(new OutputStreamWriter(System.out), true);
       }
        formatter.printWrapped(pw, m_outputCols, command.getDescription());

        // Goes through System.out directly rather than pw; this relies on pw having autoflushed
        // already.
        System.out.println();
        formatter.printWrapped(pw, m_outputCols, command.getUsage());
        final Options options = command.getOptions(new Options());
        printOptions(m_i18n.getString("help.command_options"), options);
    }

    /**
     * Options are merged only when the "no-" option sits in an option group; then both names
     * collapse into one "[no-]name" entry.
     */
    private Options consolidateNegatedOptions(final Options options) {
        final List<String> negatedNames = new ArrayList<>();
        // Search for options that have a negated alternative using --no- prefix.
        for (final Option option : options.getOptions()) {
            if (option.hasLongOpt() && option.getLongOpt().startsWith("no-")) {
                final OptionGroup negatedGroup = options.getOptionGroup(option);
                if (negatedGroup != null) {
                    negatedNames.add(option.getLongOpt());
                    // Example: "no-certcheck" records both "no-certcheck" and "certcheck"; the
                    // positive option is then dropped below.
                    negatedNames.add(option.getLongOpt().replaceAll("^no-", ""));
                }
            }
        }

        final TabOptions consolidatedOptions = new TabOptions();
        for (final Option option : options.getOptions()) {
            if (option.hasLongOpt() && negatedNames.contains(option.getLongOpt())) {
                // If we find a --no- option we add a "fake" option to indicate that the
                // option is by default enabled, but can be set to false by using the --no- prefix.
                if (option.getLongOpt().startsWith("no-")) {
                    // This replacement option has no short name and takes no argument.
                    consolidatedOptions.addOption(null, option.getLongOpt().replaceAll("^no-", "[no-]"), false,
                        option.getDescription());
                }
            }
            else {
                consolidatedOptions.addOption(option);
            }
        }
        return consolidatedOptions;
    }

    private void printOptions(final String type, final Options options) {
        // Consolidate so that --no-options and --options are printed on a single line
        System.out.println(type);
        // Skipped when empty, so only the heading is printed.
        if (!options.getOptions().isEmpty()) {
            final Options helpOptions = consolidateNegatedOptions(options);
            final HelpFormatter formatter = new HelpFormatter();


            // Read the console codepage obtained by JVM
            String consoleCodepageNumber = System.getProperty("console.codepage.code");

            // Convert codepage to charset
            Charset charset = WinConsoleCodepageToCharset.getCharset(consoleCodepageNumber);
            
            // Print the help text i.e. command description using the correct codepage

            PrintWriter pw = null;

            if (charset != null) {
                 pw = new PrintWriter(new OutputStreamWriter(System.out, charset), true);
            } else {
                pw = new PrintWriter(new OutputStreamWriter(System.out), true);
           }

            // Both the left padding and the description padding are 4 columns.
            formatter.printOptions(pw, m_outputCols, helpOptions, 4, 4);
        }
    }
}
