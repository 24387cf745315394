/*
 * Builds the payload of a CAN write request from a map of properties to values. getRawPayload runs
 * parseConfig, which asks the data translator for a message id and bytes for each property and
 * groups the bytes by id. createPayload then writes one record per byte array. parseConfig also
 * fills propertiesById, which createPayload reads, so createPayload must only run after
 * parseConfig on the same instance. Mode and rate from the constructor are packed into every
 * record.
 */
package com.dralelix.sdk.core;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.Hex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;

public class CanDataWriteMessage extends DQV2Message {

    private static final String TAG = "CanDataWriteMessage";

    private boolean mRequireAck;
    private DQV2DataTranslator mDataTranslator;
    private Map<DQProperty, DQData> mDataToWrite;
    SparseArray<DraleLixProperty> propertiesById;
    DQUnit unit;
    int mode, rate;

    CanDataWriteMessage() {

        mid = DQV2Defines.WRITE_CAN_REQ;
    }

    CanDataWriteMessage(byte[] rawPacket) {

        super(rawPacket);
    }

    CanDataWriteMessage(Map<DQProperty, DQData> properties, DQV2DataTranslator dataTranslator,
                        DQUnit unit, int mode, int rate) {

        mid = DQV2Defines.WRITE_CAN_REQ;
        mDataToWrite = properties;
        this.unit = unit;
        this.mode = mode;
        this.rate = rate;
        mDataTranslator = dataTranslator;
    }

    /**
     * Skips a property when the translator returns null or when its bytes, id or channel is null.
     * Byte arrays for the same id pile up in map iteration order, while the channel type and
     * property kept for that id come from the last property seen with it. Every key must be a
     * DraleLixProperty, or the cast throws. Returns null when no property gave usable data.
     */
    private CanDataWriteProperties parseConfig() {

        SparseArray<ArrayList<byte[]>> dataForId = new SparseArray<>();
        SparseIntArray channelForId = new SparseIntArray();

        propertiesById = new SparseArray<>();

        for(DQProperty prop : mDataToWrite.keySet()) {

            DQData data = mDataToWrite.get(prop);
            Pair<Integer, byte[]> messagePair = mDataTranslator.getData(data, prop);

            if(messagePair == null) {
                continue;
            }

            DraleLixProperty draleLixProperty = (DraleLixProperty) prop;

            DQV2Channel channel = draleLixProperty.getChannelProperty().channel;

            Integer messageId = messagePair.first;

            byte[] dataBytes = messagePair.second;

            if(dataBytes != null && messageId != null && channel != null) {

                ArrayList<byte[]> packed = dataForId.get(messageId);

                if(packed == null) {

                    packed = new ArrayList<>();
                }

                packed.add(dataBytes);
                dataForId.put(messageId, packed);

                channelForId.put(messageId, channel.channelType);
                propertiesById.put(messageId, draleLixProperty);
            }
        }

        // Both maps are filled in the same step, so this is in effect a check that at least one
        // record was collected.
        if(dataForId.size() > 0 && channelForId.size() > 0) {

            return new CanDataWriteProperties(dataForId, channelForId);
        }

        return null;
    }

    /**
     * The buffer is sized at 11 bytes plus the data length for each record, the largest header a
     * record can have. Returns null when there is no channel map.
     */
    byte[] createPayload(SparseArray<ArrayList<byte[]>> dataForId, SparseIntArray channelForId) {

        if(channelForId == null) {

            return null;
        }

        // Record layout: channel (1), type (1 or 2), CAN id word (4), mode/rate (2), length (1 or
        // 2), then the data: at most 11 bytes before the data of each record.
        int size = 0;
        for (int i=0; i<dataForId.size(); i++) {

            for(byte[] data : dataForId.valueAt(i)) {

                size += 11 + data.length;
            }
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);

        for (int i=0; i<dataForId.size(); i++) {

            Integer messageId = dataForId.keyAt(i);

            DQV2PropertyChannel propertyChannel = propertiesById.get(messageId).getChannelProperty();

            for(byte[] data : dataForId.get(messageId)) {

                // Only the low byte of the channel type is written.
                Integer can_channel = channelForId.get(messageId) & 0xFF;

                int dataLen = data.length;

                byteBuffer.put(can_channel.byteValue());

                // For extended ids, the bits above the low byte are OR-ed into the type byte, so
                // they must not reach the flag bits set next.
                boolean isExtended = (messageId >= DQV2Defines.EXTENDED_ID_LIMIT);

                boolean isLong = data.length >= DQV2Defines.EXTENDED_VALUE_LIMIT;

                // bit 7: two-byte message id, bit 6: two-byte data length
                byte type_info = (byte) ((isExtended ? 1 << DQV2Defines.EXTENDED_ID_MASK_BIT : 0) | (isLong ? 1 << DQV2Defines.EXTENDED_VALUE_MASK_BIT : 0));

                if (isExtended) {

                    type_info |= (byte) (messageId >> 8);
                    byteBuffer.put(type_info);
                    byteBuffer.put((byte) (messageId & 0xFF));
                }
                else {

                    byteBuffer.put(type_info);
                }

                // Multi-byte fields below are written most significant byte first.
                byteBuffer.order(ByteOrder.BIG_ENDIAN);

                // The id and endianness strings from the channel configuration default to "0"; a
                // non-numeric value makes parsing throw. The endianness flag is shifted to bit 29
                // of the id word. For example, messageId "256" with endian "1" gives 0x100 |
                // 0x20000000 = 0x20000100, and putInt writes the low 32 bits.
                Long canId = Long.parseLong(propertyChannel.configuration.optString(CanDefs.CHANNEL_MESSAGE_ID_KEY, "0"));
                Integer canEndianness = Integer.parseInt(propertyChannel.configuration.optString(CanDefs.CHANNEL_ENDIAN_KEY, "0"));

                canId |= canEndianness << CanDefs.ENDIANNESS_SHIFT;
                byteBuffer.putInt(canId.intValue());

                // Mode takes the low 2 bits and rate the bits above them, cut to 16 bits. For
                // example, mode 1 and rate 10 give 1 | 40 = 0x0029.
                byteBuffer.putShort((short) ((mode & 0x3) | rate << 2));

                // The length width follows isLong, the same test that set the length flag in the
                // type byte.
                if (isLong) {

                    byteBuffer.putShort((short) dataLen);
                }
                else {

                    byteBuffer.put((byte) dataLen);
                }

                byteBuffer.put(data);
            }
        }

        byte[] outBytes = ByteUtils.flushBuffer(byteBuffer);
        Hex.encodeHex(outBytes, false);

        return outBytes;
    }

    /**
     * Returns null when parseConfig finds no usable property, so callers must handle an empty
     * request.
     */
    @Override
    byte[] getRawPayload() {

        CanDataWriteProperties properties = parseConfig();

        if(properties != null) {

            return createPayload(properties.dataForId, properties.channelForId);
        }
        else {

            return null;
        }
    }

    /**
     * Holds the two per-id maps built by parseConfig so they can be passed to createPayload.
     */
    private class CanDataWriteProperties {

        SparseArray<ArrayList<byte[]>> dataForId;
        SparseIntArray channelForId;
        CanDataWriteProperties(SparseArray<ArrayList<byte[]>> dataForId, SparseIntArray channelForId) {

            this.dataForId = dataForId;
            this.channelForId = channelForId;
        }
    }
}
