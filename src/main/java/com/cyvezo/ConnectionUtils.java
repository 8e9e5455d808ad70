/*
 * Shared HTTP helpers: obtainMainURL picks the server base URL, jsonFromResponse turns an
 * HttpClient response into a JSONObject, and getUserName combines both with a GET to /userInfo.
 * jsonFromResponse accepts only status 200, closes the response it is given on every path, and
 * reports each failure, whether network, decoding or parsing, as CliFailed.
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
     * Wraps the org.json parse error so callers see a malformed server body as CliFailed carrying
     * the parser message.
     */
    private static JSONObject parseResponse(String response) throws CliFailed {
        try {
            return new JSONObject(response);
        }
        catch (JSONException e) {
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
     * The body is read only for status 200; otherwise the response is closed unread and the
     * failure names the status, for example 404 (Not Found). For 200 the close sits in finally, so
     * it runs even when reading the body fails, and parsing happens after the connection is
     * closed.
     */
    static JSONObject jsonFromResponse(CloseableHttpResponse response) throws CliFailed {
        int status = response.getStatusLine().getStatusCode();
        String reasonPhrase = response.getStatusLine().getReasonPhrase();
        String responseString;
        if(status != HttpStatus.SC_OK) {
            closeResponse(response);
            throw new CliFailed("Request to server failed with status " + status + " (" + reasonPhrase + ")");
        }
        HttpEntity entity = response.getEntity();
        try {
            responseString = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            throw new CliFailed("Failed to decode UTF-8 response from server: " + e.getMessage(), e);
        } finally {
            closeResponse(response);
        }
        return parseResponse(responseString);
    }
    /**
     * Sends the key as the cyvezoKey query parameter on a fresh default client and requires a
     * userName string in the JSON reply.
     */
    static String getUserName(String baseURL, String cyvezoKey) throws CliFailed {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet req = new HttpGet(baseURL + "/userInfo?cyvezoKey=" + cyvezoKey);
        CloseableHttpResponse response;
        try {
            response = httpClient.execute(req);
        } catch (IOException e) {
            throw new CliFailed("Failed to obtain user info data from server: " + e.getMessage(), e);
        }
        JSONObject jsonObject = jsonFromResponse(response);
        try {
            return jsonObject.getString("userName");
        } catch (JSONException e) {
            throw new CliFailed("Server did not return userName field in user info query");
        }
    }

    /**
     * Remote mode uses the fixed public server. Local mode tries each candidate in order, takes
     * the first that answers, and fails if none does. CYVEZO_URL, when set, replaces the fixed
     * server and is the only candidate.
     */
    static String obtainMainURL(boolean isLocal) throws CliFailed {
        String configuredURL = System.getenv("CYVEZO_URL");
        if(!isLocal) {
            return configuredURL != null ? configuredURL : "https://prover.example";
        }
        else{
            String[] ips = {"http://192.168.99.101:5000","http://192.168.99.100:5000","http://127.0.0.1:5000"};
            if(configuredURL != null){
                ips = new String[]{configuredURL};
            }
            for(String oneIp : ips){
                if(CheckServer.check(oneIp)){
                    return oneIp;
                }
            }
            throw new CliFailed("Could not find a running server");
        }
    }
}
