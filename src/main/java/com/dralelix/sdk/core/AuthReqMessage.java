package com.dralelix.sdk.core;

/**
 * AUTH_REQ (mid 0x03), SDK to device. Payload: one byte, the chosen auth protocol (1 = AES256,
 * 2 = AES256_LIGHT). The device answers with an AUTH_EXTRA challenge.
 */
class AuthReqMessage extends DQV2Message {

    private byte[] payload;

    AuthReqMessage(byte protocol) {
        mid = DQV2Defines.AUTH_REQ;
        payload = new byte[]{protocol};
    }

    AuthReqMessage(byte[] packet) {
        super(packet);
    }

    @Override
    byte[] getRawPayload() {
        return payload;
    }
}
