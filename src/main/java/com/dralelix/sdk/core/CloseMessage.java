package com.dralelix.sdk.core;

/**
 * CLOSE (mid 0x71), either direction, empty payload. A received CLOSE is answered with a CLOSE
 * and the manager goes back to IdleState.
 */
class CloseMessage extends DQV2Message {

    CloseMessage() {
        mid = DQV2Defines.CLOSE;
    }

    CloseMessage(byte[] packet) {
        super(packet);
    }
}
