/*
 * Entry point and shared helpers. main wraps one static CliOptions in a picocli CommandLine,
 * installs a handler that prints an exception's message and, for CliFailed with debug on, its
 * longExtra payload, then exits with the command's return code. cyvezoKeyFromConfig reads that
 * same options object, so it only sees --key once parsing has filled it. nicePath and smallRand
 * supply upload part names and default run names.
 */
package com.cyvezo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

public class Main {
    static String nicePath(String path) {
        // convert "\" to "/" if we're being run on windows.
        String p = path;
        // On Windows "sub\x" becomes "sub/x"; where the separator is already '/', the input is
        // returned unchanged.
        if (File.separatorChar != '/') {
            p = p.replace(File.separatorChar, '/');
        }
        return p;
    }

    private static SecureRandom secureRandom = new SecureRandom();

    /**
     * Pick a reasonably random name that even a human can copy (so no slashes, special characters).
     * There's room for collision, but it's good enough.
     */
    static String smallRand() {
        // Five random bytes become 10 hex characters, giving 2^40 possible names.
        byte[] randBytes = new byte[5];
        secureRandom.nextBytes(randBytes);
        return new String(Hex.encodeHex(randBytes));
    }

    /**
     * Key lookup order: the --key option, then the CERTORAKEY environment variable, then the
     * "cyvezoKey" field of $CYVEZO/cli_conf.json. The first non-null value wins.
     */
    static String cyvezoKeyFromConfig() throws CliFailed {
        if (opts.key != null) {
            return opts.key;
        }
        String cyvezoKey = System.getenv("CERTORAKEY");
        if (cyvezoKey != null) {
            return cyvezoKey;
        }
        String cyvezoConfPath = System.getenv("CYVEZO");
        if (cyvezoConfPath == null) {
            throw new CliFailed("CYVEZO environment variable is not defined, should point to path with the json conf file");
        }
        String cyvezoConf = cyvezoConfPath + File.separator + "cli_conf.json";
        File cyvezoConfFile = new File(cyvezoConf);
        // isFile is false for a directory too, so CYVEZO must name the directory that holds
        // cli_conf.json, not the file itself.
        if (!cyvezoConfFile.isFile()) {
            throw new CliFailed("CYVEZO conf path incorrect (" + cyvezoConf + ", should point to json conf file");
        }
        String confContents;
        try {
            // The String constructor without a charset decodes the bytes with the platform default
            // encoding.
            confContents = new String(Files.readAllBytes(Paths.get(cyvezoConf)));
        } catch (IOException e) {
            throw new CliFailed(" Failed to read from CYVEZO conf file (" + cyvezoConf + " )");
        }
        JSONObject configuration;
        try {
            configuration = new JSONObject(confContents);
        } catch (JSONException e) {
            throw new CliFailed("Failed to parse CYVEZO conf file (" + cyvezoConf + ")", e);
        }
        try {
            return configuration.getString("cyvezoKey");
        } catch (JSONException e) {
            throw new CliFailed("Failed to obtain key 'cyvezoKey' from CYVEZO json conf file (" + cyvezoConf + ")", e);
        }
    }

    /**
     * cyvezoKeyFromConfig reads opts.key, and main parses into this same object, so the option is
     * only seen once parsing has filled it.
     */
    private static CliOptions opts = new CliOptions();
    static CommandLine cmd = new CommandLine(opts);

    public static void main(String[] args) {
        // The handler lambda below captures this local CommandLine, and main executes through it.
        CommandLine cmd = new CommandLine(opts);
        CommandLine.IExecutionExceptionHandler errorHandler = (ex, commandLine, parseResult) -> {
            cmd.getErr().println(ex.getMessage());
            if (ex instanceof CliFailed) {
                CliFailed cliFailed = (CliFailed) ex;
                Object longExtra = cliFailed.longExtra;
                // The root spec's user object is the opts instance filled by parsing, so its debug
                // flag controls whether longExtra is printed.
                CliOptions opts = (CliOptions) cmd.getParseResult().commandSpec().userObject();
                if (longExtra != null && opts.debug){
                    cmd.getErr().println("Extra info:");
                    if (longExtra instanceof JSONObject) {
                        cmd.getErr().println(((JSONObject) longExtra).toString(4));
                    } else {
                        cmd.getErr().println(longExtra);
                    }
                }
            }
            // Any exception thrown during command execution is reported as exit code 1.
            return 1;
        };
        cmd.setExecutionExceptionHandler(errorHandler);
        try {
            int ret = cmd.execute(args);
            System.exit(ret);
        } catch (CommandLine.ParameterException ex) {
            // For a parameter error, suggestions are printed when picocli has any; otherwise the
            // full usage text is printed, and the process exits with the spec's invalid-input
            // code.
            cmd.getErr().println(ex.getMessage());
            if (! CommandLine.UnmatchedArgumentException.printSuggestions(ex, cmd.getErr())) {
                ex.getCommandLine().usage(cmd.getErr());
            }
            System.exit(cmd.getCommandSpec().exitCodeOnInvalidInput());
        }
    }
}
