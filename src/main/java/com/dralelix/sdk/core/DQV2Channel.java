package com.dralelix.sdk.core;

/**
 * A DQV2 channel: its type (DQV2Defines CH_CAN 0x00, CH_ANALOGIC 0x01, CH_GENERIC 0xFF; the
 * configuration also uses the CAN bus number 0/1 as type) and its id on the wire.
 */
class DQV2Channel {
    final int channelType;
    final int channelId;

    DQV2Channel(int channelType, int channelId) {
        this.channelType = channelType;
        this.channelId = channelId;
    }
}
