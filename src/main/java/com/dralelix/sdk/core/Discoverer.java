package com.dralelix.sdk.core;

/**
 * Base of the discoverers. Subclasses need a constructor taking only a DiscovererListener, which
 * is how DQManager and SharedObjects create them, and report to the listener.
 */
abstract class Discoverer implements DQDiscoverer {

    final DiscovererListener listener;

    Discoverer(DiscovererListener listener) {
        this.listener = listener;
    }
}
