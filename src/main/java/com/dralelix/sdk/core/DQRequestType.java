package com.dralelix.sdk.core;

/**
 * Kind of request a driver sends to a unit; WRITE requests are DQWriteRequest, all the others
 * DQCommandRequest.
 */
public enum DQRequestType {
    WRITE,
    READ,
    SUBSCRIBE,
    UNSUBSCRIBE
}
