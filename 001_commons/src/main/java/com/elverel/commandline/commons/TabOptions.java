package com.elverel.commandline.commons;

import org.apache.commons.cli.Options;

/**
 * The set of options a command accepts, together with the global session options.
 */
@SuppressWarnings("serial")
public class TabOptions extends Options {
}
