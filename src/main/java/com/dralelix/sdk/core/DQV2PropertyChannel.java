package com.dralelix.sdk.core;

import org.json.JSONObject;

/**
 * Where a property lives: its channel, and the "channel" object of the configuration JSON as is
 * (keys type, id and, for CAN signals, endian, messageId, startBit, len, isSigned).
 */
class DQV2PropertyChannel {
    final DQV2Channel channel;
    final JSONObject configuration;

    DQV2PropertyChannel(DQV2Channel channel, JSONObject configuration) {
        this.channel = channel;
        this.configuration = configuration;
    }
}
