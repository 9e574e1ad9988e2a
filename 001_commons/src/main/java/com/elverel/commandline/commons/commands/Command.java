/*
 * Abstract base for a subcommand: subclasses give its name, usage and descriptions, and may
 * override visibility or its options.
 */
package com.elverel.commandline.commons.commands;

import org.apache.commons.cli.Options;

/**
 * A subcommand.
 */
public abstract class Command
{
  public abstract String getName();

  public abstract String getUsage();

  public abstract String getShortDescription();

  public abstract String getDescription();

  public boolean isHidden()
  {
    return false;
  }

  /**
   * By default returns the passed Options object itself, unchanged.
   */
  public Options getOptions(Options options)
  {
    return options;
  }
}
