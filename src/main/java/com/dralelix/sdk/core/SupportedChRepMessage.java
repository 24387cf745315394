package com.dralelix.sdk.core;

import java.util.ArrayList;

/**
 * SUPPORTED_CH_REP (mid 0x11), device to SDK. Payload: one channel spec per channel the device
 * offers, back to back: [channel type][channel id][options length n][n option bytes]
 * (DQV2Defines.IDX_CH_TYPE, IDX_CH_ID, IDX_CH_OPT_LEN); types 0x00 CAN, 0x01 analog, 0xFF generic.
 * An empty payload offers no channel. A spec is read while its first 3 bytes are present.
 */
class SupportedChRepMessage extends DQV2Message {

    /**
     * {type, id} of each offered channel, in payload order.
     */
    final ArrayList<int[]> channels = new ArrayList<>();

    SupportedChRepMessage(byte[] packet) {
        super(packet);

        byte[] payload = DQV2ProtocolParser.getPayloadForPacket(packet);
        int pos = 0;
        while (payload != null && pos + DQV2Defines.MIN_CH_SPEC_LEN <= payload.length) {
            channels.add(new int[]{payload[pos + DQV2Defines.IDX_CH_TYPE] & 0xFF, payload[pos + DQV2Defines.IDX_CH_ID] & 0xFF});
            pos += DQV2Defines.MIN_CH_SPEC_LEN + (payload[pos + DQV2Defines.IDX_CH_OPT_LEN] & 0xFF);
        }
    }
}
