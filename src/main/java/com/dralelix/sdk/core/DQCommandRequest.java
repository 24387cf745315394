/*
 * Pairs a request type with the properties it acts on; the collection is kept and returned as
 * passed in, not copied.
 */
package com.dralelix.sdk.core;

import java.util.Collection;

/**
 * A read, subscribe or unsubscribe request on properties.
 */
public class DQCommandRequest extends DQRequest {

    private final Collection<? extends DQProperty> properties;

    DQCommandRequest(DQRequestType requestType, Collection<? extends DQProperty> properties) {
        super(requestType);
        this.properties = properties;
    }

    public Collection<? extends DQProperty> getProperties() {
        return properties;
    }
}
