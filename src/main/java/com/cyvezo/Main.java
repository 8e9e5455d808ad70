/*
 * Entry point and shared helpers for the command line tool. A single static CliOptions instance is
 * the root picocli command; main parses the arguments into it, runs the chosen subcommand and
 * turns its integer result into the process exit code. A thrown CliFailed is caught by a handler
 * that prints the message, adds longExtra under --debug, and exits with 1. The static helpers
 * normalise paths, make random run-name suffixes and locate the access key, which reads --key from
 * that same instance.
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
    private static String CLI_CONF_FILE = "cli_conf.json";
    /**
     * Only the platform separator is rewritten, so on Windows a\b becomes a/b and elsewhere the
     * path is returned as is.
     */
    static String nicePath(String path) {
        String p = path;
        if (File.separatorChar != '/') {
            p = p.replace(File.separatorChar, '/');
        }
        return p;
    }
    private static SecureRandom secureRandom = new SecureRandom();
    /**
     * Five random bytes, hex-encoded, give ten lowercase hex characters.
     */
    static String smallRand() {
        byte[] randBytes = new byte[5];
        secureRandom.nextBytes(randBytes);
        return new String(Hex.encodeHex(randBytes));
    }
    /**
     * Key lookup order is the --key option, then the CERTORAKEY variable, then cyvezoKey in
     * CYVEZO/cli_conf.json. A later source is consulted only when the earlier ones are absent.
     */
    static String cyvezoKeyFromConfig() throws CliFailed{
        if(opts.key != null){
            return opts.key;
        }
        String cyvezoKey = System.getenv("CERTORAKEY");
        if(cyvezoKey != null){
            return cyvezoKey;
        }
        String cyvezoConfPath = System.getenv("CYVEZO");
        if(cyvezoConfPath == null){
            throw new CliFailed("Neither CERTORAKEY nor CYVEZO environment variables are not defined. " +
                    "To fetch key, should either define CERTORAKEY, or have CYVEZO point to path with " + CLI_CONF_FILE);
        }
        // The config file must be a regular file named cli_conf.json directly inside the directory
        // the variable names.
        String cyvezoConf = cyvezoConfPath + File.separator + CLI_CONF_FILE;
        File cyvezoConfFile = new File(cyvezoConf);
        if(!cyvezoConfFile.isFile()) {
            throw new CliFailed("CYVEZO conf path incorrect (" + cyvezoConf  + ", should point to " + CLI_CONF_FILE + " file");
        }
        String confContents;
        try {
            // The file is read whole and decoded with the platform default charset.
            confContents = new String ( Files.readAllBytes( Paths.get(cyvezoConf) ) );
        } catch (IOException e) {
            throw new CliFailed(" Failed to read from CYVEZO conf file (" + cyvezoConf + " )");
        }
        JSONObject configuration;
        try {
             configuration = new JSONObject(confContents);
        }
        catch(JSONException e){
            throw new CliFailed("Failed to parse CYVEZO conf file (" + cyvezoConf + ")", e);
        }

        try {
            return configuration.getString("cyvezoKey");
        }
        catch (JSONException e){
            throw new CliFailed("Failed to obtain key 'cyvezoKey' from CYVEZO json conf file (" + cyvezoConf  + ")", e);
        }
    }

    /**
     * picocli fills this same instance when parsing, which is how cyvezoKeyFromConfig sees --key.
     */
    private static CliOptions opts = new CliOptions();
    /**
     * A separate CommandLine over the same opts; CliOptions.call prints usage through it, while
     * main executes its own instance.
     */
    static CommandLine cmd = new CommandLine(Main.opts);
    public static void main(String[] args) {
            CommandLine cmd = new CommandLine(opts);
            // Runs when a command's call throws; every exception prints its message to the error
            // stream and yields exit code 1, and only CliFailed can add longExtra, printed as JSON
            // indented by four spaces when it is a JSONObject.
            CommandLine.IExecutionExceptionHandler errorHandler = (ex, commandLine, parseResult) -> {
                cmd.getErr().println(ex.getMessage());
                if( ex instanceof CliFailed) {
                    CliFailed cliFailed = (CliFailed) ex;
                    Object longExtra = cliFailed.longExtra;
                    // The parse result's root user object is opts itself, so this reads the parsed
                    // --debug flag.
                    CliOptions opts = (CliOptions) cmd.getParseResult().commandSpec().userObject();
                    if (longExtra != null && opts.debug) {
                        cmd.getErr().println("Extra info:");
                        if(longExtra instanceof JSONObject) {
                            cmd.getErr().println(((JSONObject)longExtra).toString(4));
                        }
                        else{
                            cmd.getErr().println(longExtra);
                        }
                    }
                }
                return 1;
            };
            cmd.setExecutionExceptionHandler(errorHandler);
            try {
                int ret = cmd.execute(args);
                // The exit code is call's return value: 0 on success, 2 from the root command
                // without a subcommand, or 1 from the handler.
                System.exit(ret);
            } catch (CommandLine.ParameterException ex) { // command line arguments could not be parsed
                // Prints a suggestion for a mistyped argument when picocli has one, otherwise the
                // usage of the command that failed to parse, then exits with the invalid-input
                // code.
                cmd.getErr().println(ex.getMessage());
                if (!CommandLine.UnmatchedArgumentException.printSuggestions(ex, cmd.getErr())) {
                    ex.getCommandLine().usage(cmd.getErr());
                }
                System.exit(cmd.getCommandSpec().exitCodeOnInvalidInput());
            }
    }
}
