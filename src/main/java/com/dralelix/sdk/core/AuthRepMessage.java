package com.dralelix.sdk.core;

/**
 * AUTH_REP (mid 0x04), device to SDK. No state handles it and its payload is not read.
 */
class AuthRepMessage extends DQV2Message {

    AuthRepMessage(byte[] packet) {
        super(packet);
    }
}
