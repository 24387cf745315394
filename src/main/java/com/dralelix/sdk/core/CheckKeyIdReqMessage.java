/*
 * Message with mid 0x03 whose payload is the array given to its constructor, returned unchanged;
 * without one, the payload is null.
 */
package com.dralelix.sdk.core;

class CheckKeyIdReqMessage extends DQV2Message {

    private static final String TAG = "CheckKeyIdReqMessage";
    byte[] packet;

    CheckKeyIdReqMessage() {

        mid = 0x03;
    }

    CheckKeyIdReqMessage(byte[] packet) {

        this.packet = packet;
        mid = 0x03;
    }

    @Override
    byte[] getRawPayload() {

        return packet;
    }
}
