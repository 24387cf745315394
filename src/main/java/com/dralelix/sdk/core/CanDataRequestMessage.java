/*
 * Builds the payload of a CAN subscribe or unsubscribe request from properties keyed by id.
 * Subscribing turns each property that has a channel into one fixed-layout record. It also builds
 * a parallel list that pairs each key with the byte length of that signal's value, which callers
 * read through getStructuredConfiguration. Unsubscribing writes only the ids. Both encode an id in
 * one byte, or in two bytes with the top bit set once it reaches EXTENDED_ID_LIMIT.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dralelix.sdk.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CanDataRequestMessage extends DQV2Message {

    private static final int CAN_FIRST_BIT_LEN_POSITION = 10;
    private static final int CAN_SIGNAL_CONFIG_LEN = 8;
    private static final int MIN_FAST_STRUCTURED_REQ_MSG_LEN = 6;

    private ArrayList<FastReplyStructure> mStructuredConfiguration;

    DQUnit unit;
    int rate;
    int sampleMode;
    int saveMode;

    public CanDataRequestMessage(){

    }

    public CanDataRequestMessage(byte[] packet) {
        super(packet);
    }

    /**
     * A requestType other than 1 or 2 leaves mid and data unset. Subscribing with null properties,
     * or with none that has a channel, leaves data unset too.
     */
    public CanDataRequestMessage(SparseArray<DraleLixProperty> draleLixProperties, int requestType, DQV2DataTranslator definitionParser, DQUnit unit,  int rate, int sampleMode, int saveMode)
    {
        // 2: unsubscribe, 1: subscribe
        if (requestType == 2) {
            mid = DQV2Defines.UNSUBSCRIBE_CAN_REQ;
            this.mStructuredConfiguration = null;
            this.data = createPayloadForUnsubscription(draleLixProperties);
        } else if (requestType == 1) {
            mid = DQV2Defines.SUBSCRIBE_CAN_REQ;

            this.unit = unit;
            this.rate = rate;
            this.sampleMode = sampleMode;
            this.saveMode = saveMode;

            // Yields null when there are no properties, or when none has a channel, so data and
            // mStructuredConfiguration stay unset.
            FastReplyParseDataStructure structures = parseDataToRequest(draleLixProperties);

            if (structures != null) {
                this.data = structures.payload;
                this.mStructuredConfiguration = structures.structure;
            }
        }
    }

    public ArrayList<FastReplyStructure> getStructuredConfiguration() {return this.mStructuredConfiguration;}

    private SparseIntArray getChannelPropertyFromConfiguration(SparseArray<DraleLixProperty> draleLixProperties)
    {
        SparseIntArray result = new SparseIntArray();

        // Keeps only properties whose channel is set, mapping the property key to that channel's
        // type byte.
        for(int i=0;i<draleLixProperties.size();i++)
        {
            DraleLixProperty property = draleLixProperties.get(draleLixProperties.keyAt(i));
            DQV2PropertyChannel channelProperty = property.getChannelProperty();

            DQV2Channel channel = channelProperty.channel;

            int key = draleLixProperties.keyAt(i);

            if (channel != null) {
                result.put(key, channel.channelType);
            }
        }

        if (result.size() > 0)
            return result;

        return null;
    }

    private FastReplyParseDataStructure parseDataToRequest(SparseArray<DraleLixProperty> draleLixProperties)
    {
        if (draleLixProperties == null)
            return null;

        SparseIntArray channelConfigItems = getChannelPropertyFromConfiguration(draleLixProperties);
        if (channelConfigItems == null)
            return null;

        ArrayList<FastReplyStructure> replyStructure = new ArrayList<>();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // One record is at most 14 bytes: type 1, id 1-2, frame id 4, start bit 2, length 2, rate
        // 2, save mode 1. The buffer is flushed into the stream and cleared after each record.
        ByteBuffer buffer = ByteBuffer.allocate(64);

        for(int i=0;i<channelConfigItems.size();i++) {
            int key = channelConfigItems.keyAt(i);
            DraleLixProperty item = draleLixProperties.get(key);
            DQV2PropertyChannel channel = item.getChannelProperty();

            // Only the low 16 bits of the key are used as the id, so a key of 0x12345 is sent as
            // 0x2345.
            int propertyId = key & (0xffff);

            buffer.put((byte) (channelConfigItems.get(key) & 0xff));

            boolean isIdExtended = (propertyId >= DQV2Defines.EXTENDED_ID_LIMIT);
            byte extendedIdFlag = (byte)0x00;

            if (isIdExtended)
                extendedIdFlag = ((byte) (isIdExtended ? 0x80 : 0x00));

            // An extended id goes high byte first, with 0x80 ORed in as the flag, then the low
            // byte.
            if (isIdExtended) {
                buffer.put((byte) ((((short) propertyId) >> 8) | extendedIdFlag));
                buffer.put((byte) (propertyId & 0xff));
            } else
                buffer.put((byte) (propertyId & 0xff));

            // A missing key reads as "0". A value that is not a number makes the parse throw
            // NumberFormatException.
            Long frameId = Long.parseLong(channel.configuration.optString(CanDefs.CHANNEL_MESSAGE_ID_KEY, "0"));

            Integer endian = Integer.parseInt(channel.configuration.optString(CanDefs.CHANNEL_ENDIAN_KEY, "0"));
            // The endianness flag is ORed into the frame id at ENDIANNESS_SHIFT, and intValue
            // keeps only the low 32 bits.
            frameId |= (endian << CanDefs.ENDIANNESS_SHIFT);

            buffer.order(ByteOrder.BIG_ENDIAN).putInt(frameId.intValue());

            Short startBit = Short.parseShort(channel.configuration.optString(CanDefs.CHANNEL_START_BIT_KEY, "0"));
            buffer.putShort(startBit);

            Short len = Short.parseShort(channel.configuration.optString(CanDefs.CHANNEL_LEN_KEY, "0"));
            buffer.putShort(len);

            //Set rate
            short sampleModeAndRate = (short) ((rate << 2) | (sampleMode & 0x03));
            // Rate sits above the two sample-mode bits, so rate 10 with sample mode 1 gives
            // 0x0029. Save mode then goes into the top two bits of the next byte, so save mode 1
            // gives 0x40.
            buffer.putShort(sampleModeAndRate);

            //Set save mode
            buffer.put((byte) (saveMode << 6));

            try {
                stream.write(ByteUtils.flushBuffer(buffer));
                ((Buffer) buffer).clear();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Rounds the bit length up to whole bytes, so a length of 12 gives 2 and a length of
            // 16 gives 2.
            int datalen = (len % 8 == 0) ? len / 8 : (len / 8 + 1);
            replyStructure.add(new FastReplyStructure(key, datalen));
        }

        // Records follow the ascending key order of the channel map, and the reply structure uses
        // the same order.
        return new FastReplyParseDataStructure(stream.toByteArray(), replyStructure);
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer stringBuff = new StringBuffer();
        // Each byte becomes two lowercase hex digits, so {0x0A, 0xFF} gives "0aff".
        for (byte b : bytes) {
            int value = b &0xff;
            if (value < 16)
                stringBuff.append("0");
            stringBuff.append(Integer.toHexString(value));
        }
        return stringBuff.toString();
    }

    @Override
    byte[] getRawPayload() {
        return data;
    }

    private int calculateReplyPacketLen(ArrayList<FastReplyStructure> structureArray) {
        int result = 0;
        for(FastReplyStructure structure : structureArray) {
            result += structure.length;
        }
        return result;
    }

    private byte[] createPayloadForUnsubscription(SparseArray<DraleLixProperty> draleLixProperties) {
        // Three bytes per property leaves room for the two-byte extended form, with one byte spare
        // for each id.
        ByteBuffer buffer = ByteBuffer.allocate(draleLixProperties.size() * 3);

        for ( int i=0; i< draleLixProperties.size(); i++) {
            int key = draleLixProperties.keyAt(i);

            int propertyId = key & (0xffff);

            boolean isIdExtended = (propertyId >= DQV2Defines.EXTENDED_ID_LIMIT);
            byte extendedIdFlag = (byte)0x00;

            if (isIdExtended)
                extendedIdFlag = ((byte) (isIdExtended ? 0x80 : 0x00));

            if (isIdExtended) {
                buffer.put((byte) ((((short) propertyId) >> 8) | extendedIdFlag));
                buffer.put((byte) (propertyId & 0xff));
            } else
                buffer.put((byte) (propertyId &0xff));
        }

        return ByteUtils.flushBuffer(buffer);
    }
}
