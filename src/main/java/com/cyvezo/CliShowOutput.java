/*
 * Implements show-output: resolves the server URL, key and user name, then polls the named
 * execution's output once a second, printing new lines, until the server reports it finished.
 */
package com.cyvezo;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "show-output",
        aliases = {},
        description = "Shows the output of an execution.")
class CliShowOutput implements Callable<Integer> {
    @CommandLine.ParentCommand private CliOptions parent;
    @CommandLine.Parameters(index = "0", description = "Name of the execution to query")
    String name;
    public Integer call() throws CliFailed {
        String url = ConnectionUtils.obtainMainURL(parent.local);
        String cyvezoKey = Main.cyvezoKeyFromConfig();
        String userName = ConnectionUtils.getUserName(url, cyvezoKey);
        OutputPrint out = new OutputPrint();
        // Blocks until the job is finished, so the command returns 0 only after all output is
        // printed.
        out.poll(url, userName, name, cyvezoKey);
        return 0;
    }
}
