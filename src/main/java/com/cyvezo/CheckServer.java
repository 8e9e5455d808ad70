package com.cyvezo;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

class CheckServer {
    private static final int TIMEOUT_MS = 1000;
    /**
     * A server is running at url when a GET of it brings back any HTTP response, whatever its
     * status. A failed or timed-out connection means no server.
     */
    static boolean check(String url) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build();
        HttpGet req = new HttpGet(url);
        req.setConfig(config);
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(req)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
