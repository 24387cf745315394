package com.dralelix.sdk.core;

/**
 * Channel configuration: one class for CH_CONFIG_REQ (mid 0x12, SDK to device), CH_CONFIG_REP
 * (0x13, device accepts) and CH_CONFIG_NAK (0x14, device refuses).
 * REQ payload, one channel: [channel type][channel id][options length = 1][option], where the
 * option is CAN_N_BUFFERS (0x00) for a CAN channel and CH_GENERIC_PROTOCOL_UID (0x00) for a
 * generic one. The REP/NAK payload is not read (the device may echo the request's spec).
 */
class ChConfigMessage extends DQV2Message {

    private byte[] payload;

    ChConfigMessage(int channelType, int channelId) {
        mid = DQV2Defines.CH_CONFIG_REQ;
        int option = channelType == DQV2Defines.CH_CAN ? DQV2Defines.CAN_N_BUFFERS : DQV2Defines.CH_GENERIC_PROTOCOL_UID;
        payload = new byte[]{(byte) channelType, (byte) channelId, DQV2Defines.CH_OPTION_LEN, (byte) option};
    }

    ChConfigMessage(byte[] packet) {
        super(packet);
    }

    @Override
    byte[] getRawPayload() {
        return payload;
    }
}
