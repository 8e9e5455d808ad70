/*
 * Root picocli command whose options are shared by the verify, show-output and list subcommands
 * through their @ParentCommand field; run without a subcommand, call prints usage and returns exit
 * code 2.
 */
package com.cyvezo;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "cli",
        subcommands = {
                CliVerify.class,
                CliShowOutput.class,
                CliList.class,
                CommandLine.HelpCommand.class})
public class CliOptions implements  Callable<Integer> {
    @CommandLine.Option(names = "--local", description = "Use local server for debug", hidden = true)
    boolean local;
    @CommandLine.Option(names = "--debug", description="Show more detailed errors", hidden = true)
    boolean debug;
    @CommandLine.Option(names = "--key", description = "Provide key", arity = "1")
    String key;
    @Override
    public Integer call() {
        Main.cmd.usage(System.out);
        return 2;
    }
}
