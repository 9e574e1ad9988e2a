package com.elverel.commandline.commons;

import org.apache.commons.cli.OptionGroup;

/**
 * A group of options of which at most one may be given.
 */
@SuppressWarnings("serial")
public class TabOptionGroup extends OptionGroup {
}
