package com.dralelix.sdk.core;

/**
 * AUTH_OK (mid 0x06). Device to SDK after a correct AUTH_EXTRA response: payload = 16 bytes, the
 * block 4F 4B ("OK", Defs.AUTH_OK_ACK_MESSAGE) followed by 14 zero bytes, encrypted with the
 * session crypter (see DraleLixBLECrypter). SDK to device: empty payload; no state sends it, since
 * a device that offers no auth protocol is not authenticated.
 * getRawPayload returns the whole packet of a received message (validatesEncriptedAuthAck takes
 * the payload out of it) and the bare payload of one to send.
 */
class AuthOkMessage extends DQV2Message {

    AuthOkMessage() {
        mid = DQV2Defines.AUTH_OK;
        data = new byte[0];
    }

    AuthOkMessage(byte[] packet) {
        super(packet);
    }

    @Override
    byte[] getRawPayload() {
        return data;
    }
}
