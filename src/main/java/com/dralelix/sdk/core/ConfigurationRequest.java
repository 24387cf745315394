/*
 * Fetches one unit's configuration JSON over HTTP and hands it to a listener, tagged with that
 * unit. The constructor builds the GET and makes itself the RemoteRequest's callback.
 * performRequest starts it, and each callback path ends in one listener call.
 */
package com.dralelix.sdk.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Asks the server for a unit's configuration JSON: GET Defs.NET_SERVER_UNITS_URL + serial +
 * Defs.NET_SERVER_CONF_OPT. The body is handed over as a string, in the format that
 * ConfigurationJSONV1ParsingUtilities reads.
 */
class ConfigurationRequest implements RemoteRequestListener {

    private final DQUnit unit;
    private final ConfigurationRequestListener listener;
    private final RemoteRequest request;

    ConfigurationRequest(DQUnit unit, ConfigurationRequestListener listener) {
        this.unit = unit;
        this.listener = listener;
        this.request = new RemoteRequest(
                new HttpGet(Defs.NET_SERVER_UNITS_URL + unit.serial + Defs.NET_SERVER_CONF_OPT), this);
    }

    void performRequest() {
        request.performRequest();
    }

    @Override
    public void onResponseReceived(String url, HttpResponse response) {
        String json;
        try {
            json = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            // A body that cannot be read takes the failure path, with the IOException text as the
            // error.
            onRequestFailed(url, e.toString());
            return;
        }
        listener.onConfigurationReceived(unit, json);
    }

    @Override
    public void onRequestFailed(String url, String error) {
        // Both failure routes, a failed request and an unreadable body, end here as E_GENERIC with
        // the url prefixed to the error text.
        listener.onConfigurationRequestFailed(unit, new DQError(DQError.E_GENERIC, url + ": " + error));
    }
}
