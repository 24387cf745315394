/*
 * Builds the payload of a fast structured subscribe or unsubscribe request from a set of
 * properties, and records what the matching reply will look like. The subscribe constructor passes
 * the properties to parseDataToRequest. That method keeps only properties with a channel property,
 * writes a header byte, the rate and one entry per CAN or analog channel, and collects one
 * FastReplyStructure per entry in request order. calculateReplyPacketLen then re-reads that byte
 * payload to total the expected reply length, and callers read the results through the getters
 * after construction.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;

class FastStructuredReqMessage extends DQV2Message {
    private static final String TAG = "FastStructuredReqMessage";
    private static final int ENDIANNESS_SHIFT = 29;
    private static final int MIN_FAST_STRUCTURED_REQ_MSG_LEN = 6;
    private static final int CAN_FIRST_BIT_LEN_POSITION = 10;
    private static final int CAN_SIGNAL_CONFIG_LEN = 8;
    /**
     * Set only by the subscribe constructor; the other constructors leave it null.
     */
    DQUnit unit;
    private byte[] mPayload;
    private int mRate;
    /**
     * Expected reply size in bytes, or -1 when the payload can't be measured; it stays 0 for
     * unsubscribe or when no payload was built.
     */
    private int mReplyPacketLength;
    /**
     * Holds one entry per CAN or analog channel, in the same order as the request, pairing the
     * property id with the number of reply bytes it takes; null for unsubscribe or when nothing
     * was built.
     */
    private ArrayList<FastReplyStructure> mStructuredConfiguration;

    FastStructuredReqMessage() {

    }

    FastStructuredReqMessage(byte[] rawMessage) {
        super(rawMessage);
    }

    FastStructuredReqMessage(SparseArray<DraleLixProperty> activeProperties, int rate, boolean toReq, DQUnit unit) {
        if (toReq) {
            mid = DQV2Defines.FAST_STRUCTURED_SUBSCRIBE_REQ;
            this.unit = unit;
            this.mRate = rate;
            FastReplyParseDataStructure fastReplyParseDataStructure = parseDataToRequest(activeProperties);
            // A null result (no properties, none with a channel property, or a failed JSON or
            // write step) leaves mPayload and mStructuredConfiguration null and the reply length
            // at 0.
            if (fastReplyParseDataStructure != null) {
                mPayload = fastReplyParseDataStructure.payload;
                mStructuredConfiguration = fastReplyParseDataStructure.structure;
                mReplyPacketLength = calculateReplyPacketLen(mPayload);
            }
        } else {
            mid = DQV2Defines.FAST_STRUCTURED_UNSUBSCRIBE_REQ;
            mStructuredConfiguration = null;
            mReplyPacketLength = 0;
            // Unsubscribe carries an empty array rather than null, so getRawPayload returns an
            // array in this case.
            mPayload = new byte[0];
        }
    }

    int getReplyPacketLength() {
        return mReplyPacketLength;
    }

    ArrayList<FastReplyStructure> getStructuredConfiguration() {
        return mStructuredConfiguration;
    }

    @Override
    byte[] getRawPayload() {
        return mPayload;
    }

    private FastReplyParseDataStructure parseDataToRequest(SparseArray<DraleLixProperty> properties) {
        if (properties == null) {
            return null;
        }
        SparseArray<DQV2PropertyChannel> channelProperties = getChannelPropertyFromProperties(properties);
        if (channelProperties == null) {
            return null;
        }

        ByteArrayOutputStream requestDataStream = new ByteArrayOutputStream();
        ArrayList<FastReplyStructure> msgReplyStructure = new ArrayList<>();

        // Payload layout: this single 0x00 byte, a big-endian 16-bit rate, then the channel
        // entries.
        requestDataStream.write(0x00);

        // Only the low 16 bits of the rate are kept, and ByteBuffer writes them big-endian, so a
        // rate of 100 becomes 0x00 0x64.
        int rate = (mRate & 0xFFFF);
        try {
            requestDataStream.write(ByteBuffer.allocate(2).putShort((short) rate).array());
        } catch (IOException e) {
            DQLog.e(2, TAG, e.getMessage());
            return null;
        }

        int i;
        for (i = 0; i < channelProperties.size(); i++) {
            int propertyId = channelProperties.keyAt(i);
            DQV2PropertyChannel channelProperty = channelProperties.get(propertyId);
            int channelType = channelProperty.channel.channelType & 0xFF;
            int channelId = channelProperty.channel.channelId & 0xFF;
            // Every channel writes its type and id, but only CAN and analog channels add further
            // bytes and a reply structure entry; any other type leaves just these two bytes, and
            // calculateReplyPacketLen then returns -1 for the payload.
            requestDataStream.write(channelType);
            requestDataStream.write(channelId);
            if (channelType == DQV2Defines.CH_CAN) {
                int dataLength, startBit = 0;
                int messageId = 0;
                int endian = 0;

                try {
                    messageId = channelProperty.configuration.getInt("messageId");
                    endian = channelProperty.configuration.getInt("endian") & 0xFF;
                    startBit = channelProperty.configuration.getInt("startBit") & 0xFF;
                    dataLength = channelProperty.configuration.getInt("len") & 0xFF; // Length in bits
                    // The endian flag goes into bit 29 of the 4-byte message id, so endian 1 with
                    // id 0x123 gives 0x20000123; a missing JSON key aborts the whole request with
                    // null.
                    messageId |= (endian << ENDIANNESS_SHIFT);
                } catch (JSONException e) {
                    DQLog.e(2, TAG, e.getMessage());
                    return null;
                }

                try {
                    requestDataStream.write(ByteBuffer.allocate(4).putInt(messageId).array());
                } catch (IOException e) {
                    DQLog.e(2, TAG, e.getMessage());
                    return null;
                }

                requestDataStream.write(startBit);
                // A CAN entry is 8 bytes: type, id, 4-byte message id, start bit and bit length,
                // matching CAN_SIGNAL_CONFIG_LEN used when the payload is walked again.
                requestDataStream.write(dataLength);

                // For example, 12 bits give 1 + 1 = 2 bytes, while 16 bits give exactly 2.
                final int expectedReplyLengthInBytes = dataLength / 8 + (dataLength % 8 == 0 ? 0 : 1); // Convert to bytes and round up
                // The reply structure keeps the same order as the request entries.
                msgReplyStructure.add(new FastReplyStructure(propertyId, expectedReplyLengthInBytes));
            } else if (channelType == DQV2Defines.CH_ANALOGIC) {
                // An analog entry is 3 bytes, the third being the low byte of the property id, and
                // its reply takes 2 bytes.
                requestDataStream.write(propertyId);
                final int expectedReplyLengthInBytes = 2;
                msgReplyStructure.add(new FastReplyStructure(propertyId, expectedReplyLengthInBytes));
            }
        }
        return new FastReplyParseDataStructure(requestDataStream.toByteArray(), msgReplyStructure);

    }

    private SparseArray<DQV2PropertyChannel> getChannelPropertyFromProperties(SparseArray<DraleLixProperty> property) {
        SparseArray<DQV2PropertyChannel> channelProperties = new SparseArray<>();
        for (int i = 0; i < property.size(); i++) {
            Integer propertyId = property.keyAt(i);
            DraleLixProperty mProperty = property.get(propertyId);
            DQV2PropertyChannel channelConfig = mProperty.getChannelProperty();
            if (channelConfig != null) {
                channelProperties.put(propertyId, channelConfig);
            }
        }
        // Returns null rather than an empty array when no property has a channel property, which
        // makes parseDataToRequest return null.
        return channelProperties.size() > 0 ? channelProperties : null;

    }

    private int calculateReplyPacketLen(byte[] raw) {
        // Anything shorter than 6 bytes, the 3-byte header plus the smallest 3-byte analog entry,
        // yields -1.
        if (raw == null || raw.length < MIN_FAST_STRUCTURED_REQ_MSG_LEN) {
            return -1;
        }

        // Starts at 1, so the reply counts one byte on top of the signal data; one 12-bit CAN
        // entry plus one analog entry gives 1 + 2 + 2 = 5.
        int requiredLength = 1;
        int index = 3; // Ignore rate
        int tmpIndex;
        int bitLength;

        while (index < raw.length) {
            int channelType = raw[index] & 0xFF;
            if (channelType == DQV2Defines.CH_CAN) {
                /*
                 * The offset of the length value within a CAN signal config is:
                 * Channel type (1) + Channel id (1) + messageId (4) + start bit (1) = 7
                 */
                tmpIndex = index + 7;
                bitLength = raw[tmpIndex] & 0xFF;
                int byteLength = bitLength / 8 + (bitLength % 8 == 0 ? 0 : 1); // Convert to bytes and round up
                requiredLength += byteLength;
                index += CAN_SIGNAL_CONFIG_LEN;
            } else if (channelType == DQV2Defines.CH_ANALOGIC) {
                /*
                 * Analog input pin structure:
                 * Channel type (1) + Channel id (1) + afe number (1)
                 */

                requiredLength += 2;
                int ANALOG_INPUT_PIN_LEN = 3;
                index += ANALOG_INPUT_PIN_LEN;
            } else {
                // An unknown channel type has no known entry size, so the walk stops and the whole
                // length becomes -1.
                return -1;
            }
        }

        return requiredLength;

    }
}
