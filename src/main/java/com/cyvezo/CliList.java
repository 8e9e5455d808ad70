/*
 * Implements the list subcommand: it resolves the server URL, key and user name, fetches the
 * user's runs as JSON, and prints them as a fixed-width text table. call reads the runs array into
 * ListedExecution records in server order, then hands them to printAsTable, which adds a status
 * URL for each run. Any missing or mistyped field in the list response becomes a single CliFailed,
 * with the underlying JSON error shown only under --debug.
 */
package com.cyvezo;

import de.vandermeer.asciitable.AT_Context;
import de.vandermeer.asciitable.AT_Renderer;
import de.vandermeer.asciitable.AsciiTable;
import de.vandermeer.asciitable.CWC_FixedWidth;
import de.vandermeer.asciithemes.TA_Grid;
import de.vandermeer.asciithemes.TA_GridConfig;
import de.vandermeer.skb.interfaces.transformers.textformat.TextAlignment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picocli.CommandLine;

@CommandLine.Command(name = "list",
        aliases = {},
        description = "Shows user's executions.")
class CliList implements Callable<Integer> {
    @CommandLine.ParentCommand private CliOptions parent;
    // One table row; id is the run's position in the server's runs array, starting at 0, not an
    // identifier sent by the server.
    class ListedExecution {
        int id;
        String name;
        String submitted;
        String status;
        ListedExecution(int _id, String _name, String _submitted, String _status) {
            this.id = _id;
            this.name = _name;
            this.submitted = _submitted;
            this.status = _status;
        }
    }
    // Builds a five-column table and renders it straight to standard output; each URL cell is url
    // + "/jobNice/" + userName + "/" + name, so a run named r1 for user u1 gets that base URL
    // followed by /jobNice/u1/r1.
    private void printAsTable(List<ListedExecution> _executions,  String _url, String _userName) {
        AsciiTable table = new AsciiTable();
        CWC_FixedWidth columnWidths = new CWC_FixedWidth();
        // Widths follow header order; the first, 3 wide, holds the ID, and the five together take
        // 153 characters.
        columnWidths.add(3);
        columnWidths.add(30);// Name
        columnWidths.add(30);// submitted
        columnWidths.add(10);// Status
        columnWidths.add(80);// URL
        AT_Renderer renderer = AT_Renderer.create();
        renderer.setCWC(columnWidths);
        table.setRenderer(renderer);
        table.addRule();
        table.addRow("ID","Name","Submitted","Status","URL");
        table.addRule();
        for(ListedExecution exec : _executions ){
            table.addRow(exec.id, exec.name, exec.submitted, exec.status, _url + "/jobNice/" + _userName + "/" + exec.name);
        }
        table.addRule();
        table.setTextAlignment(TextAlignment.LEFT);
        AT_Context ctx = new AT_Context();
        TA_Grid grid = TA_Grid.create("bashComptaible");
        // This character map replaces the default border characters with plain ASCII ones for the
        // normal rule set.
        grid.addCharacterMap(TA_GridConfig.RULESET_NORMAL, ' ', '-', '|',
                '*','*','*','*',
                '|','|',
                '|','-','-');
        ctx.setGrid(grid);
        // The table's renderer is called directly with the custom grid context and a total width
        // of 200.
        System.out.println(table.getRenderer().render(table.getRawContent(),table.getColNumber(),ctx,200));
    }
    // The user name request comes before the list request because each status URL needs it; a
    // CliFailed from any of the three lookups propagates unchanged.
    public Integer call() throws CliFailed {
        String url = ConnectionUtils.obtainMainURL(parent.local);
        String cyvezoKey = Main.cyvezoKeyFromConfig();
        String userName = ConnectionUtils.getUserName(url, cyvezoKey);
        OutputPrint out = new OutputPrint();
        JSONObject ret_object = out.list(url, cyvezoKey);
        try {
            JSONArray runsArray = ret_object.getJSONArray("runs");
            List<ListedExecution> executions = new ArrayList<>();
            for (int i = 0; i < runsArray.length(); i++) {
                JSONObject run = runsArray.getJSONObject(i);
                executions.add(new ListedExecution(i, run.getString("name"), run.getString("submitted"), run.getString("status")));
            }
            System.out.println("User's " + userName + " executions:");
            printAsTable(executions, url, userName);
        } catch (JSONException e) {
            // The JSON detail and stack trace go to standard error only with --debug; otherwise
            // the user sees just the generic failure message.
            if(parent.debug){
                System.err.println("Got JSONException: " + e.getMessage());
                e.printStackTrace();
            }
            throw new CliFailed("Failed to parse list of executions.");
        }

        return 0;
    }
}
