package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;

/**
 * Outcome of a RemoteRequest; both callbacks run on the request's own thread.
 */
interface RemoteRequestListener {

    /**
     * The response is closed when this returns, so its entity must be read here.
     */
    void onResponseReceived(String url, HttpResponse response);

    void onRequestFailed(String url, String error);
}
