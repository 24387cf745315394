package com.dralelix.sdk.core;

/**
 * Fast structured update (FAST_STRUCTURED_UPDATE, mid 0x32), device to SDK. The packet has no DQV2
 * header: byte 0 is 0x80, then the values of the fast subscription (see FastStructuredReqMessage);
 * its length is the one the last fast subscription announced. payload holds the whole packet.
 */
class FastStructuredDataMessage extends DQV2Message {

    byte[] payload;

    FastStructuredDataMessage(byte[] packet) {
        mid = DQV2Defines.FAST_STRUCTURED_UPDATE;
        payload = packet;
    }
}
