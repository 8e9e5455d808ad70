/*
 * Fetches job data over HTTP GET and prints it. poll requests the job endpoint once a second
 * through get, which prints the lines not yet shown and reports whether the job has finished; list
 * returns the raw JSON of the user's runs. Every request goes through getStatic, which uses a
 * fresh client and ConnectionUtils.jsonFromResponse, and every missing or mistyped field in a
 * reply ends the command with CliFailed.
 */
package com.cyvezo;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls one job's output and prints each line once. maxEpoch keeps the newest second already
 * printed across polls and maxEpochLines how many of its lines, so an instance should follow a
 * single job.
 */
class OutputPrint {
    /**
     * -1 lies below the epoch of any time from 1970 on, so on the first poll every such line
     * prints.
     */
    private long maxEpoch = -1;
    private int maxEpochLines = 0;
    /**
     * Sleeps before each request, so the first fetch comes a second after the call; an interrupt
     * prints a message and exits the process with code 1 instead of returning.
     */
    void poll(String url, String userName, String execName, String cyvezoKey) throws CliFailed {
        String fullURL = url + "/job/" + userName + "/" + execName + "?cyvezoKey=" + cyvezoKey;
        boolean finished = false;
        while(!finished){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                System.out.println("Interrupted");
                System.exit(1);
            }
            finished = get(fullURL);
        }
    }
    /**
     * A single request with no polling; CliList reads the runs array from the result.
     */
    JSONObject list(String url, String cyvezoKey) throws CliFailed {
        String fullURL = url + "/list?cyvezoKey=" + cyvezoKey;
        return getStatic(fullURL);
    }
    private static JSONObject get_line_object(JSONArray a, int i) throws CliFailed {
        try {
            return a.getJSONObject(i);
        }
        catch (JSONException e){
            throw new CliFailed("Server returned incorrect line object at index" + i);
        }
    }
    private static String get_time_raw(JSONObject line) throws CliFailed {
        try {
            return line.getString("time");
        }
        catch (JSONException e){
            throw new CliFailed("Server returned incorrect time at line object");
        }
    }

    private static boolean get_finished(JSONObject response) throws CliFailed {
        try {
            return response.getBoolean("finished");
        }
        catch (JSONException e){
            throw new CliFailed("Server did not return finished field");
        }
    }

    private static String get_line(JSONObject line) throws CliFailed {
        try {
            return line.getString("line");
        }
        catch (JSONException e){
            throw new CliFailed("Server returned incorrect line at line object");
        }
    }

    /**
     * The line type t selects the stream: out goes to standard output, err to standard error, and
     * anything else fails.
     */
    private static PrintStream get_correct_stream(JSONObject line) throws CliFailed {
        String t;
        try {
            t = line.getString("t");
        }
        catch (JSONException e){
            throw new CliFailed("Server returned incorrect output type at line object");
        }
        switch (t) {
            case "out":
                return System.out;
            case "err":
                return System.err;
            default:
                throw new CliFailed("Server returned incorrect output type at line object:" + t);
        }
    }

    /**
     * A missing execException means the job has not failed; when present, the whole object travels
     * as longExtra so --debug can print it.
     */
    private static void checkErrorsInJobResponse(JSONObject resp) throws CliFailed {
        JSONObject execException;
        try{
            execException = resp.getJSONObject("execException");
        }catch(JSONException e) {
            return; //no errors
        }
        String message;
        try{
            message = execException.getString("message");
        }catch(JSONException e){
            throw new CliFailed("Server returned error, but failed to find message", execException);
        }
        throw new CliFailed("Server reported error: " + message, execException);

    }
    private boolean get(String fullURL) throws CliFailed {
        JSONObject jsonObject = getStatic(fullURL);
        checkErrorsInJobResponse(jsonObject);
        String outputsField = "allOutput";
        JSONArray outputs;
        try{
            outputs = jsonObject.getJSONArray(outputsField);
        }catch (JSONException e){
            throw new CliFailed("Server responded without " + outputsField + " field: ", jsonObject);
        }
        // Lines are compared against the maximum from before this response. Several lines in one
        // response sharing a second all print, lines before the previous poll's maximum are
        // skipped, and of the lines in that second only those past the ones already printed print.
        long prevMaxEpoch = maxEpoch;
        int prevMaxEpochLines = maxEpochLines;
        int seenAtPrevMaxEpoch = 0;
        for(int i = 0; i < outputs.length(); i++) {
            JSONObject line = get_line_object(outputs, i);
            String time_raw = get_time_raw(line);
            // The time is parsed as an ISO local date-time and read as UTC whole seconds, so lines
            // within one second share an epoch and must be told apart by counting.
            LocalDateTime time = LocalDateTime.parse(time_raw);
            long epoch = time.toEpochSecond(ZoneOffset.UTC);
            // Example: after a poll ending at epoch 100 with 2 lines printed, a reply with times
            // 99, 100, 100, 100, 101 skips 99 and the first two 100s, then prints the third 100
            // and the 101. The ++ runs only for lines exactly at the previous maximum.
            if(epoch > prevMaxEpoch || (epoch == prevMaxEpoch && ++seenAtPrevMaxEpoch > prevMaxEpochLines))
            {
                PrintStream stream_to_print = get_correct_stream(line);
                stream_to_print.println(" " + get_line(line));
                // The count restarts at 1 whenever the printed line's second differs from the
                // current maximum.
                maxEpochLines = epoch == maxEpoch ? maxEpochLines + 1 : 1;
                maxEpoch = epoch;
            }
        }

        // finished is read only after the lines are printed, so a reply that ends the loop still
        // shows its last output.
        return get_finished(jsonObject);
    }
    /**
     * Each call builds and closes its own client; the response itself is closed by
     * jsonFromResponse, and a failed client close ends the command.
     */
    private JSONObject getStatic(String fullURL) throws CliFailed {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet req = new HttpGet(fullURL);
        CloseableHttpResponse response;
        try {
            response = httpClient.execute(req);
        } catch (IOException e) {
            throw new CliFailed("Failed to obtain job data from server: " + e.getMessage(), e);
        }
        JSONObject jsonObject = ConnectionUtils.jsonFromResponse(response);
        try {
            httpClient.close();
        } catch (IOException e) {
            throw new CliFailed("Error while closing connection to server: " + e.getMessage(), e);
        }
        return jsonObject;
    }
}
