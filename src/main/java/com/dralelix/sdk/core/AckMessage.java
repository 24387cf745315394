package com.dralelix.sdk.core;

/**
 * ACK (mid 0x00), device to SDK, in both the application and the bootloader layout. Its payload
 * is not read (empty: 44 51 00 00 00 95 in the application layout, 44 51 00 00 FF in the bootloader
 * layout).
 */
class AckMessage extends DQV2Message {

    AckMessage(byte[] packet) {
        super(packet);
    }
}
