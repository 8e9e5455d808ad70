/*
 * Shared HTTP helpers. jsonFromResponse turns a response into a JSONObject: it rejects any non-200
 * status, reads the body as UTF-8 and closes the response on every path. getUserName sends GET
 * /userInfo with the key as a query parameter and extracts userName. obtainMainURL picks the
 * server base URL, either a fixed remote address or the first local candidate accepted by
 * CheckServer.check. Every failure is wrapped in CliFailed.
 */
package com.cyvezo;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class ConnectionUtils {
    /**
     * Any JSONException, including a body that is not a JSON object, becomes CliFailed with the
     * parser's message.
     */
    private static JSONObject parseResponse(String response) throws CliFailed {
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            throw new CliFailed("Failed to parse server JSON response: " + e.getMessage(), e);
        }
    }

    private static void closeResponse(CloseableHttpResponse response) throws CliFailed {
        try {
            response.close();
        } catch (IOException e) {
            throw new CliFailed("Error while closing connection to server: " + e.getMessage(), e);
        }
    }

    /**
     * The response is closed once on each path: before throwing on a non-200 status, and otherwise
     * in the finally block whether or not reading succeeded. Parsing then works on the string
     * already read.
     */
    static JSONObject jsonFromResponse(CloseableHttpResponse response) throws CliFailed {
        int status = response.getStatusLine().getStatusCode();
        String reasonPhrase = response.getStatusLine().getReasonPhrase();
        if (status != HttpStatus.SC_OK) {
            closeResponse(response);
            throw new CliFailed("Request to server failed with status " + status + " (" + reasonPhrase + ")");
        }

        HttpEntity entity = response.getEntity();
        String responseString;
        try {
            // note the super nasty bug: this uses the "platform default encoding" if you don't give
            // it an explicit encoding.
            responseString = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            throw new CliFailed("Failed to decode UTF-8 response from server: " + e.getMessage(), e);
        } finally {
            closeResponse(response);
        }
        return parseResponse(responseString);
    }

    static String getUserName(String baseURL, String cyvezoKey) throws CliFailed {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet req = new HttpGet(baseURL + "/userInfo?cyvezoKey=" + cyvezoKey);
        CloseableHttpResponse response;
        try {
            response = httpClient.execute(req);
        } catch (IOException e) {
            throw new CliFailed("Failed to obtain user info data from server: " + e.getMessage(), e);
        }
        // Status and body handling, including closing, are shared with the verify upload through
        // jsonFromResponse.
        JSONObject jsonObject = jsonFromResponse(response);
        try {
            return jsonObject.getString("userName");
        } catch (JSONException e) {
            throw new CliFailed("Server did not return userName field in user info query");
        }
    }

    /**
     * Remote mode returns the fixed URL without probing it. Local mode tries the candidates in
     * array order, with loopback last, and returns the first one that check accepts; if none is
     * accepted the command fails.
     */
    static String obtainMainURL(boolean isLocal) throws CliFailed {
        if (!isLocal) {
            return "https://server.example";
        } else {
            // try first 101, then 100, assume the first one that works..
            // we're cheating on the port knowledge here, but let's just do it
            String[] ips = {
                    "http://192.168.99.101:5000",
                    "http://192.168.99.100:5000",
                    "http://127.0.0.1:5000"};
            for (String oneIp : ips) {
                if (CheckServer.check(oneIp)) {
                    return oneIp;
                }
            }
            throw new CliFailed("Could not find a running server");
        }
    }
}
