package com.dralelix.sdk.core;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

/**
 * Runs one HTTP request on a thread of its own and reports the outcome to the listener. A status
 * other than 2xx counts as a failure, reported with the status line.
 */
class RemoteRequest {

    /**
     * Connect and read timeout, the same 10 s that DQObjectPictureRequest waits by default.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final HttpUriRequest request;
    private final RemoteRequestListener listener;

    RemoteRequest(HttpUriRequest request, RemoteRequestListener listener) {
        this.request = request;
        this.listener = listener;
    }

    void performRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = request.getURI().toString();
                RequestConfig config = RequestConfig.custom()
                        .setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
                try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
                     CloseableHttpResponse response = client.execute(request)) {
                    int status = response.getStatusLine().getStatusCode();
                    if (status >= 200 && status < 300) {
                        listener.onResponseReceived(url, response);
                    } else {
                        listener.onRequestFailed(url, response.getStatusLine().toString());
                    }
                } catch (IOException e) {
                    listener.onRequestFailed(url, e.toString());
                }
            }
        }, "com.dralelix.sdk.core.RemoteRequest").start();
    }
}
