package com.dralelix.sdk.core;

/**
 * Public face of a discoverer: something that looks for DQUnits over one kind of connectivity.
 */
public interface DQDiscoverer {

    void startDiscovering();

    void stopDiscovering();

    DQConnectivityType getDQConnectivityType();

    /**
     * Key of the discoverer in the SDK's registry; one discoverer per identifier.
     */
    Integer getIdentifier();
}
