/*
 * Writes a bash completion script for the command-line tool to the path given by -f/--file.
 * execute resolves and checks the path, then generateBashAutocompleteForTabcmd walks the command
 * registry and collects three things: the visible command names, a sorted option list for each
 * command, and the options whose argument name contains FILE. These become a bash-style list of
 * [key]="value" entries and a quoted word list, which are fed to the bash-autocomplete.ftl
 * FreeMarker template. The rendered text is written out as UTF-8, and no server request is made.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Strings;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.commandline.commons.TabOptionGroup;
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorCode;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;
import com.elverel.tabcmd.Tabcmd;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;
import com.elverel.tabcmd.session.SessionOptions;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.text.StrBuilder;

public class GetBashAutocompleteFileForTabcmd extends TabcmdCommand {

  @Override
  public HttpRequest execute(Session session, CommandLine commandLine, List<String> args) {
    HttpRequest lastRequest = null;
    Path output = getRealPath(commandLine.getOptionValue("file"));
    Path outputDir = output.getParent();
    // The parent directory is never created here, so a path such as /tmp/x/out.sh throws when
    // /tmp/x does not exist, and so does a path naming an existing directory.
    if (!Files.isDirectory(outputDir) || Files.isDirectory(output)) {
      throw new ReportableException("The location for the configuration file must exist.");
    }

    // The script describes whatever Tabcmd.newCommandRegistry() returns, including this command
    // itself.
    String outputString = generateBashAutocompleteForTabcmd(Tabcmd.newCommandRegistry());
    Charset charset = Charset.forName("UTF-8");
    // CREATE with TRUNCATE_EXISTING means an existing file is overwritten from the start rather
    // than appended to, as the --file description promises.
    try (BufferedWriter writer = Files.newBufferedWriter(output, charset, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
        writer.write(outputString, 0, outputString.length());
        System.out.println("Autocomplete file written to " + output.toString());
    } catch (IOException ioex) {
      throw new TableauRuntimeException("Error while writing to output file " + output.toString(), new ServerStatusInfo(
            new TableauErrorCode(-2123008673), TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), ioex);
    }

    return lastRequest;
  }
  
  /**
   * Maps each command name to its sorted option words, adds a tabcmd entry holding the visible
   * command names and a help entry holding those names plus the word commands, then renders the
   * template from these strings.
   */
  private String generateBashAutocompleteForTabcmd(HashMap<String, TabcmdCommand> commandRegistry) {
    List<String> commandNames = new ArrayList<>();
    Map<String,String> optionMap = new HashMap<>(); 
    final Set<String> fileArgOptions = new TreeSet<>();
    for (TabcmdCommand cmd : commandRegistry.values()) {
      // Hidden commands, this one among them, stay out of the command-name list but still get
      // their own options entry below.
      if (!cmd.isHidden()) {
        commandNames.add(cmd.getName());
      }
      
      // fileArgOptions is filled as a side effect across all commands; as a TreeSet it keeps each
      // option word once, in sorted order, with no record of which command it came from.
      optionMap.putAll(findCommandOptions(cmd, cmd.getName(), fileArgOptions));
    }

    // We'll sort these when we need a list string out of them, but for the optionsString, we want
    // to count on them being sorted.
    final String commandListString = listToSortedString(commandNames);
    // These puts run after the loop, so a registered command named help has its option entry
    // replaced by the command list plus "commands", matching "tabcmd help commands".
    optionMap.put("tabcmd", commandListString);
    final String helpListString = commandListString + " commands";
    optionMap.put("help", helpListString);

    // 1550 and 500 are only starting capacities; StrBuilder grows past them.
    final StrBuilder optionsString = new StrBuilder(1550);
    optionsString.appendln("(");
    
    List<String> optionMapKeys = new ArrayList<>(optionMap.keySet());
    Collections.sort(optionMapKeys);

    for (String key : optionMapKeys) {
      // Each key becomes one line such as [logout]="--x -y" \ where the trailing backslash
      // continues the line; the value is inserted as is, without escaping.
      optionsString.appendln("        [" + key + "]=\"" + optionMap.get(key) + "\" \\");
    }
    optionsString.append("    )");

    final StrBuilder fileCompletionArgs = new StrBuilder(500);
    // For this command's own option, whose argument name is FILE, the list holds "--file -f",
    // because '-' sorts before 'f'.
    fileCompletionArgs.append("\"").append(listToSortedString(fileArgOptions)).append("\"");
    
    // Compile the template using FreeMarker
    Configuration cfg = new Configuration(Configuration.VERSION_2_3_22);
    // Load templates through the class loader:
    cfg.setClassForTemplateLoading(GetBashAutocompleteFileForTabcmd.class, "templates");
        
    // Set preferred template settings:
    cfg.setDefaultEncoding("UTF-8");
    cfg.setLocale(Locale.US);
    cfg.setOutputEncoding(StandardCharsets.US_ASCII.name());
    // RETHROW_HANDLER makes template errors surface as exceptions, which the catch below wraps,
    // instead of letting error text land in the output.
    cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    
    // Bundle up the input params for the template
    Map<String, Object> inputParams = new HashMap<>();
    inputParams.put("CLI_NAME", "tabcmd");
    inputParams.put("optionsString", optionsString);
    inputParams.put("fileCompletionList", fileCompletionArgs);
    
    // Run the template and generate the output to a writer keyed by a string
    Writer writer = new StringWriter();
    try {
        // The path "templates" is resolved relative to this class's package on the classpath; a
        // missing template or a processing error both end in the catch.
        Template template = cfg.getTemplate("bash-autocomplete.ftl");
        template.process(inputParams, writer);
    } catch (Exception e) {
      throw new TableauRuntimeException("Error while generating bash autocomplete file from template",
            new ServerStatusInfo(new TableauErrorCode(2130078482),
                    TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), e);
    }
    
    // Retrieve the file as a string
    return writer.toString();
  }
  
  /**
   * Returns a one-entry map keyed by parents (the command name at the only call site); the value
   * is the option string of the Options the command adds to SessionOptions.getOptions().
   */
  private Map<String,String> findCommandOptions(TabcmdCommand cmd, 
                                        String parents, 
                                        final Set<String> fileArgOptions) {
    Map<String,String> optionMap = new HashMap<>();
    optionMap.put(parents, optionsToSortedString(cmd.getOptions(SessionOptions.getOptions()), fileArgOptions));
    return optionMap;
  }
   
  private String listToSortedString(Collection<String> list) {
    return list.stream().sorted().collect(Collectors.joining(" "));
  }
  
  /**
   * A short name s becomes -s and a long name becomes --long, so an option that has both gives two
   * words; both forms also go into fileArgOptions when the argument name contains FILE.
   */
  private String optionsToSortedString(Options options, final Set<String> fileArgOptions) {
    List<String> optionList = new ArrayList<>();
    for(Option option : options.getOptions()) {
      // This is a case-sensitive substring test, so FILE or OUTPUT_FILE match but file does not; a
      // null or empty argument name never matches.
      final boolean expectsFileArg = 
         !Strings.isNullOrEmpty(option.getArgName()) && option.getArgName().contains("FILE");
      if (option.getOpt() != null) {
        String dashedOption = "-" + option.getOpt();
        if (expectsFileArg) {
          fileArgOptions.add(dashedOption);
        }
        optionList.add(dashedOption);    
      }
      
      if (option.getLongOpt() != null) {
        String dashedOption = "--" + option.getLongOpt();
        if (expectsFileArg) {
          fileArgOptions.add(dashedOption);
        }
        optionList.add(dashedOption);    
      }
    }
    
    // As the actual autocomplete script itself is going to depend on all these options
    // being sorted, sort them now.
    Collections.sort(optionList);
    return String.join(" ", optionList);
  }
    
  @Override
  public String getName() {
    return "get-bash-autocomplete-file";
  }

  @Override
  public String getUsage() {
    return "get-bash-autocomplete-file [options]";
  }

  @Override
  public String getShortDescription() {
    return "Produces a bash autocomplete script for this tool. Only used internally.";
  }
  
  @Override
  public String getDescription() {
    return getShortDescription();
  }

  @Override
  public Options getOptions(Options options) {
    // Because the group is required, commons-cli parsing fails when -f/--file is absent, which is
    // why execute reads the file value without checking it.
    TabOptionGroup outputType = new TabOptionGroup();
    outputType.setRequired(true);
    // OptionBuilder keeps its settings in static state that create("f") consumes and resets, so
    // these calls must stay together and come directly before create.
    OptionBuilder.withLongOpt("file");
    OptionBuilder.withDescription("Full path and file name where the autocompletion file should be saved. If a file "
          + "already exists with this name, it will be overwritten.");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("FILE");
    outputType.addOption(OptionBuilder.create("f"));
    options.addOptionGroup(outputType);
        
    return options;
  }

  @Override
  public boolean isHidden() {
    // Being hidden keeps this command out of the generated command list and out of Help's command
    // listing.
    return true;
  }

  @Override
  public boolean needsSession() {
    return false;
  }

  /**
   * Returns an absolute path; except for paths starting with two backslashes, the input is
   * canonicalized, which resolves "." and ".." segments and symbolic links, and any IOException is
   * rethrown naming the input.
   */
  private Path getRealPath(String pathOpt) {
    // Paths starting with "\\" (network shares) are only made absolute, not canonicalized
    Path output = Paths.get(pathOpt).toAbsolutePath();
    if (!output.toString().startsWith("\\\\")) {
      try {
        File f = new File(pathOpt).getCanonicalFile();
        output = f.toPath();
      } catch (IOException e) {
        throw new TableauRuntimeException("Error parsing this file name: " + pathOpt,
              new ServerStatusInfo(new TableauErrorCode(-1710531698),
              TableauErrorSource.NeedsClassification, TableauStatusCode.UNKNOWN), e);
      }
    }
    return output;
  }

}
