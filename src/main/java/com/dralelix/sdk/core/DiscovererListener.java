/*
 * Receives each unit a discoverer finds, or its discovery error.
 */
package com.dralelix.sdk.core;

interface DiscovererListener {

    void onDQUnitDiscovered(String serial, HardwareIdentifier identifier);

    void onDiscoveryError(DQError error);
}
