package com.dralelix.sdk.core;

/**
 * NAK (mid 0x7F), device to SDK. Its payload is not read (empty).
 */
class NakMessage extends DQV2Message {

    NakMessage(byte[] packet) {
        super(packet);
    }
}
