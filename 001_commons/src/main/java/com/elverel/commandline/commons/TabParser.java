package com.elverel.commandline.commons;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

/**
 * Parser that accepts an unambiguous prefix of a long option, e.g. "--pa" for "--password":
 * a prefix is unambiguous when one of the options it matches is a prefix of all the others.
 */
public class TabParser extends Parser {
    @Override
    protected String[] flatten(Options options, String[] arguments, boolean stopAtNonOption) throws ParseException {
        List<String> tokens = new ArrayList<>();
        boolean eatTheRest = false;
        for (String arg : arguments) {
            // Passed through unchanged: everything after a bare "--", plus short options, values
            // and operands.
            if (eatTheRest || !arg.startsWith("--") || arg.equals("--")) {
                eatTheRest = eatTheRest || arg.equals("--");
                tokens.add(arg);
                continue;
            }
            int equals = arg.indexOf('=');
            // "--pa=x" gives name "pa"; the text after '=' becomes its own token, so the base
            // parser sees "--password" and "x".
            String name = equals < 0 ? arg.substring(2) : arg.substring(2, equals);
            tokens.add("--" + expandLongOption(options, arg, name));
            if (equals >= 0) {
                tokens.add(arg.substring(equals + 1));
            }
        }
        return tokens.toArray(new String[0]);
    }

    private String expandLongOption(Options options, String arg, String name) throws ParseException {
        List<String> matches = new ArrayList<>(options.getMatchingOptions(name));
        if (matches.isEmpty()) {
            // Left as given, so the parser reports it as unrecognized.
            return name;
        }
        // Matches "ab" and "abc" give "ab", which prefixes both; "abc" and "abd" have no such
        // member, so AmbiguousOptionException is thrown.
        String shortest = matches.stream().min((a, b) -> a.length() - b.length()).get();
        if (matches.stream().allMatch(match -> match.startsWith(shortest))) {
            return shortest;
        }
        throw new AmbiguousOptionException(arg, matches);
    }
}
