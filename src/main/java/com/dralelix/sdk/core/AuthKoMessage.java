package com.dralelix.sdk.core;

/**
 * AUTH_KO (mid 0x07), device to SDK when the AUTH_EXTRA response is wrong. It is not dispatched,
 * so the handshake stays in UnauthState and the connection attempt times out. Payload not read.
 */
class AuthKoMessage extends DQV2Message {

    AuthKoMessage(byte[] packet) {
        super(packet);
    }
}
