package com.dralelix.sdk.core;

/**
 * A request sent to a unit, reported back with its ACK or ACK error.
 */
public abstract class DQRequest {

    private final DQRequestType requestType;

    DQRequest(DQRequestType requestType) {
        this.requestType = requestType;
    }

    public DQRequestType getRequestType() {
        return requestType;
    }
}
