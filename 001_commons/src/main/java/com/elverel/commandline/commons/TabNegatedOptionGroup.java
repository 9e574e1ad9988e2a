package com.elverel.commandline.commons;

import org.apache.commons.cli.Option;

/**
 * The pair --NAME and --no-NAME, which exclude each other and share one description.
 */
@SuppressWarnings("serial")
public class TabNegatedOptionGroup extends TabOptionGroup {
    public TabNegatedOptionGroup(String name, String description) {
        // Neither option takes a value; because both are in one group, giving both fails with
        // AlreadySelectedException.
        addOption(new Option(null, name, false, description));
        addOption(new Option(null, "no-" + name, false, description));
    }
}
