package com.elverel.commandline.commons;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class CommandLineUtils
{
  private CommandLineUtils()
  {
  }

  public static CommandLine parse(Options options, List<String> args) throws ParseException
  {
    CommandLineParser parser = new TabParser();
    // The false flag stops parsing at an unrecognized token instead of treating it as an error.
    return parser.parse(options, args.toArray(new String[args.size()]), false);
  }

  public static Integer getIntOption(CommandLine commandLine, String option, Integer defaultValue)
  {
    String intString = commandLine.getOptionValue(option);

    // An absent option yields the default; a present but non-numeric value throws
    // IntegerFormatException.
    if (intString == null) {
      return defaultValue;
    }

    try {
      return Integer.parseInt(intString);
    } catch (NumberFormatException exc) {
      throw new IntegerFormatException(option, intString);
    }
  }

  public static String getMultiStringOption(CommandLine commandLine, String option, List<String> allowedValues,
                                            String defaultValue)
  {
    String value = defaultValue;
    
    if (commandLine.hasOption(option)) {
      value = commandLine.getOptionValue(option);
      String valueLowerCase = value.toLowerCase();

      List<String> allowedValuesLowerCase = new ArrayList<String>();
      for (String allowedValue : allowedValues) {
        allowedValuesLowerCase.add(allowedValue.toLowerCase());
      }

      // Matching ignores case, but the value is returned exactly as the user typed it, not as
      // listed in allowedValues.
      if (!allowedValuesLowerCase.contains(valueLowerCase)) {
        // If we got something we didn't expect, throw an error
        throw new BadValueException(option, value, allowedValues);
      }
    }

    return value;
  }

  /**
   * Take an array of arguments (such as String[] args from main()) and return
   * a new list with the passwords removed (replaced with asterisks).
   * 
   * @param args -- array of arguments on command line
   * @param argsToObscure -- the switches whose values are masked
   * @return new list stripped of passwords
   */
  public static List<String> cleanseCommandLine(String[] args, Set<ArgToObscure> argsToObscure)
  {
    List<String> cleansed = new ArrayList<String>();
    
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];

      // The switch itself is kept; only the following argument is masked, and a switch given as
      // the last argument is left as is.
      cleansed.add(arg);
      final String switchArg = arg;
      if (argsToObscure.stream().anyMatch(obscure -> switchArg.equals(obscure.getShortArg().orElse(null))
          || isArgPasswordSwitch(switchArg, obscure.getMinArg(), obscure.getFullArg())))
      {
        if (i + 1 < args.length) {
          arg = "********";
          // Skips the password so it is never copied into the list.
          i++;
          cleansed.add(arg);
        }
      }
    }

    return cleansed;
  }
  
  /**
   * Check whether a given command line argument is a password switch.  Any abbreviation
   * of the longest form that is at least as long as the shortest form is accepted.
   *
   * @param arg -- command-line argument to inspect
   * @param minPasswordSwitch -- most basic form of switch
   * @param maxPasswordSwitch -- longest allowed alternative form
   * @return true if arg is a prefix of maxPasswordSwitch within the allowed lengths
   */
  private static boolean isArgPasswordSwitch(String arg,
                                             String minPasswordSwitch,
                                             String maxPasswordSwitch)
  {
    // For example "--pas" and "--password" match, while "--p" is too short and "--passwords" too
    // long.
    if (arg.length() < minPasswordSwitch.length() || arg.length() > maxPasswordSwitch.length()) {
      return false;
    }

    return maxPasswordSwitch.startsWith(arg);
  }
 }
