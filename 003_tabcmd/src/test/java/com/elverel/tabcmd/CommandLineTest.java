/*
 * Tests Tabcmd.run on command lines that need no server: help text, the version, the bash
 * completion script, and refusals raised while parsing. output swaps System.out for a buffer
 * during one run and restores it even when run throws. refusal expects a ReportableException, and
 * the tests then check its message or its cause.
 */
package com.elverel.tabcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.productversion.ProductVersion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need no server: help, version, the completion script and bad command lines. */
class CommandLineTest {
    /**
     * System.setOut is process-wide, so the finally block must restore the old stream; otherwise
     * later tests would print into this buffer.
     */
    private static String output(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on and the stream uses UTF-8, matching the decode of the buffer on return.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            new Tabcmd().run(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static ReportableException refusal(String... args) {
        return assertThrows(ReportableException.class, () -> new Tabcmd().run(args));
    }

    @Test
    void noArgumentsShowsHelpAndGlobalOptions() {
        // With no arguments, run prints general help, which must point to "tabcmd help commands"
        // and list the global options.
        String help = output();
        assertTrue(help.contains("tabcmd help commands"), help);
        assertTrue(help.contains("Global options:") && help.contains("--server <URL>"), help);
    }

    @Test
    void helpCommandsListsVisibleCommandsSorted() {
        // A listing line reads "tabcmd NAME ... -- text", and the second word is the name: "tabcmd
        // createsite ... -- ..." gives "createsite".
        List<String> names = Arrays.stream(output("help", "commands").split("\\R"))
                .filter(line -> line.startsWith("tabcmd ") && line.contains(" -- "))
                .map(line -> line.split("\\s+")[1]).collect(Collectors.toList());
        // Comparing the list with a sorted copy checks the order without fixing the exact set of
        // commands.
        assertEquals(names.stream().sorted().collect(Collectors.toList()), names);
        assertTrue(names.contains("createsite") && names.contains("version"), names.toString());
        // Both commands run in other tests but must not appear in the listing.
        assertFalse(names.contains("publishsamples") || names.contains("get-bash-autocomplete-file"), names.toString());
    }

    @Test
    void helpOfCommandShowsNegatedPairsOnce() {
        String help = output("help", "createsite");
        assertTrue(help.contains("tabcmd createsite <SITENAME> [options]"), help);
        // A --NAME/--no-NAME pair shows once as --[no-]NAME. The leading space in " --site-mode"
        // tells a lone --site-mode apart from the one inside "--[no-]site-mode".
        assertTrue(help.contains("--[no-]site-mode") && help.contains("--[no-]cookie"), help);
        assertFalse(help.contains("--no-site-mode") || help.contains(" --site-mode"), help);
    }

    @Test
    void helpOfUnknownCommandFails() {
        // An unknown command after help ends in IllegalArgumentException, not in
        // ReportableException.
        assertThrows(IllegalArgumentException.class, () -> output("help", "nosuchcommand"));
    }

    @Test
    void versionPrintsBuild() {
        // ProductVersion reports "unknown" when version.properties can't be read, so this holds
        // either way.
        assertTrue(output("version").contains(ProductVersion.getBuildString()));
    }

    @Test
    void completionScriptCompletesCommands(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("tabcmd-completion.sh");
        // run returns null for this command, which writes the script to the given file.
        assertNull(new Tabcmd().run(new String[] {"get-bash-autocomplete-file", "--file", script.toString()}));
        // Sources the script in a real bash and completes "crea" as word 1 by setting COMP_WORDS
        // and COMP_CWORD by hand and calling _tabcmd_complete; COMPREPLY then holds the
        // candidates. The test needs bash on the PATH.
        Process bash = new ProcessBuilder("bash", "-c", "source '" + script + "'; COMP_WORDS=(tabcmd crea); "
                + "COMP_CWORD=1; _tabcmd_complete; echo ${COMPREPLY[@]}").redirectErrorStream(true).start();
        String words = new String(bash.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Every command that starts with "crea", in sorted order.
        assertEquals("createextracts creategroup createproject createsite createsiteusers createusers", words);
        // A target whose directory does not exist is refused with this fixed message.
        assertEquals("The location for the configuration file must exist.",
                refusal("get-bash-autocomplete-file", "--file", dir.resolve("none/x.sh").toString()).getMessage());
    }

    @Test
    void badCommandLinesAreRefusedBeforeAnyServer() {
        // A missing required option comes back as a ReportableException that wraps the commons-cli
        // exception.
        assertInstanceOf(MissingOptionException.class, refusal("createproject").getCause());
        assertEquals("Option --status does not accept the value 'frozen'. Allowed values: active, suspended",
                refusal("editsite", "mysite", "--status", "frozen").getMessage());
        // --cookie and --no-cookie form one group, so giving both fails with
        // AlreadySelectedException even for version.
        assertInstanceOf(AlreadySelectedException.class, refusal("version", "--cookie", "--no-cookie").getCause());
        // "--no-p" matches no-prompt and no-proxy, and neither is a prefix of the other, so it
        // can't be expanded. The message lists both names.
        assertEquals("Ambiguous option --no-p; it matches: no-prompt, no-proxy",
                refusal("version", "--no-p").getMessage());
        // An unknown command name ends in IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> output("nosuchcommand"));
    }

    @Test
    void unambiguousPrefixesAreTaken() {
        // "--pa" is the shortest prefix of --password that the command line accepts.
        assertNull(new Tabcmd().run(new String[] {"version", "--pa", "x", "--no-ce", "--time", "5"}));
        // An option that matches nothing is passed through unchanged, so commons-cli reports it as
        // unrecognized.
        assertInstanceOf(org.apache.commons.cli.UnrecognizedOptionException.class,
                refusal("version", "--bogus").getCause());
    }
}
