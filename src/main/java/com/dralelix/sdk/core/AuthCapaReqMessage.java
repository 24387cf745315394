package com.dralelix.sdk.core;

/**
 * AUTH_CAPA_REQ (mid 0x01), SDK to device, empty payload: asks which auth protocol the device
 * offers (answered by AuthCapaRepMessage).
 */
class AuthCapaReqMessage extends DQV2Message {

    AuthCapaReqMessage() {
        mid = DQV2Defines.AUTH_CAPA_REQ;
    }

    AuthCapaReqMessage(byte[] packet) {
        super(packet);
    }
}
