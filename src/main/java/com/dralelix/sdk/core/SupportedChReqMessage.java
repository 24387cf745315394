package com.dralelix.sdk.core;

/**
 * SUPPORTED_CH_REQ (mid 0x10), SDK to device, empty payload: asks for the device's channels
 * (answered by SupportedChRepMessage).
 */
class SupportedChReqMessage extends DQV2Message {

    SupportedChReqMessage() {
        mid = DQV2Defines.SUPPORTED_CH_REQ;
    }

    SupportedChReqMessage(byte[] packet) {
        super(packet);
    }
}
