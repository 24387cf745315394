package com.dralelix.sdk.core;

/**
 * Outcome of a ConfigurationRequest; both callbacks run on the request's own thread.
 */
interface ConfigurationRequestListener {

    void onConfigurationReceived(DQUnit unit, String json);

    void onConfigurationRequestFailed(DQUnit unit, DQError error);
}
