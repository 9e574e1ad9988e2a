/*
 * Checks that cleanseCommandLine masks the value after each accepted spelling of a secret switch,
 * while every other argument passes through unchanged.
 */
package com.elverel.commandline.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommandLineUtilsTest {
    @Test
    void cleanseCommandLineMasksEveryFormOfThePasswordSwitches() {
        Set<ArgToObscure> obscure = Set.of(new ArgToObscure("--password", "--pa", Optional.of("-p")),
                new ArgToObscure("--db-password", "--db-p", Optional.empty()));
        // "--pass" is a prefix of --password at least as long as "--pa", so it is masked, and so
        // is "--db-p". "--p" is shorter than the minimum and "--passwords" is no prefix, so they
        // stay. The last "--password" has no value to mask.
        String[] args = {"login", "-p", "a", "--pass", "b", "--db-p", "c", "--p", "d", "--passwords", "e", "--password"};
        assertEquals(List.of("login", "-p", "********", "--pass", "********", "--db-p", "********", "--p", "d",
                "--passwords", "e", "--password"), CommandLineUtils.cleanseCommandLine(args, obscure));
    }
}
