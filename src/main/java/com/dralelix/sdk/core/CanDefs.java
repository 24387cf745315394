/*
 * Keys read from a CAN channel's configuration, and the bit at which the endianness flag enters
 * the CAN id word.
 */
package com.dralelix.sdk.core;

class CanDefs {

    protected static final String CHANNEL_START_BIT_KEY = "startBit";
    protected static final String CHANNEL_LEN_KEY = "len";
    protected static final String CHANNEL_ENDIAN_KEY = "endian";
    protected static final String CHANNEL_MESSAGE_ID_KEY = "messageId";
    protected static final short ENDIANNESS_SHIFT = 29;
}
