package com.dralelix.sdk.core;

/**
 * AUTH_EXTRA (mid 0x05). Device to SDK: payload = the 16-byte challenge. SDK to device: payload =
 * the 16-byte response (both computed as described at AuthenticatorV2Impl).
 * The constructor takes the whole packet of a received message and the bare payload of one to
 * send; getRawPayload returns that array either way (DQV2ProtocolManager.computeChallengeResponse
 * takes the payload out of the packet, the assembler frames the payload).
 */
class AuthExtraMessage extends DQV2Message {

    AuthExtraMessage(byte[] bytes) {
        mid = DQV2Defines.AUTH_EXTRA;
        data = bytes;
    }

    @Override
    byte[] getRawPayload() {
        return data;
    }
}
