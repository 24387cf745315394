package com.dralelix.sdk.core;

/**
 * TIME_BUFFERED_READ_REQ (0x24), TIME_BUFFERED_SUBSCRIBE_REQ (0x25) and
 * TIME_BUFFERED_VALUE_UPDATED (0x31). Only received, and its payload is not read (the manager's
 * handler is a stub).
 */
class TimeBufferedDataRequestMessage extends DQV2Message {

    TimeBufferedDataRequestMessage(byte[] packet) {
        super(packet);
    }
}
