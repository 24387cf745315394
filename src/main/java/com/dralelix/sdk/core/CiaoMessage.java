/*
 * Builds and parses the CIAO message, which carries link parameters as entries of an id byte, a
 * length byte and a value. Both constructors first load the defaults: version 1, window 1, ack
 * delay 0, MSS 255 and no mids. The raw-packet constructor then overwrites each parameter found in
 * the packet payload. getRawPayload writes the four scalar parameters in a fixed order and adds
 * the mid list only when it is not empty.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class CiaoMessage extends DQV2Message {

    private static final String TAG = "CiaoMessage";

    static final int CIAO_PARAM_PROTOCOL_VERSION = 0x00;
    static final int CIAO_PARAM_SUPPORTED_MIDS   = 0x01;
    static final int CIAO_PARAM_WIN_SIZE         = 0x02;
    static final int CIAO_PARAM_ACK_DELAYED_TIME_MS = 0x03;
    static final int CIAO_PARAM_MSS = 0x04;

    /**
     * Expected value lengths. A known parameter whose entry has any other length is logged and
     * keeps its current value.
     */
    static final int CIAO_LEN_PROTOCOL_VERSION = 1;
    static final int CIAO_LEN_WIN_SIZE         = 1;
    static final int CIAO_LEN_ACK_DELAYED_TIME_MS = 2;
    static final int CIAO_LEN_MSS              = 2;

    static final int CIAO_DEF_PROTOCOL_VERSION = 1;
    static final int CIAO_DEF_WIN_SIZE         = 1;
    static final int CIAO_DEF_ACK_DELAYED_TIME_MS = 0;
    static final int CIAO_DEF_MSS              = 255;

    int protocolVersion;
    ArrayList<Integer> supportedMids;
    int winSize;
    int ackDelayedTimeMs;
    int maximumSegmentSize;

    CiaoMessage() {

        mid = DQV2Defines.CIAO;
        loadDefaultParameters();
    }

    CiaoMessage(byte[] rawPacket) {

        super(rawPacket);
        loadDefaultParameters();

        parsePayload(DQV2ProtocolParser.getPayloadForPacket(rawPacket));
    }

    private void loadDefaultParameters() {

        protocolVersion = CIAO_DEF_PROTOCOL_VERSION;
        supportedMids = new ArrayList<Integer>();
        winSize = CIAO_DEF_WIN_SIZE;
        ackDelayedTimeMs = CIAO_DEF_ACK_DELAYED_TIME_MS;
        maximumSegmentSize = CIAO_DEF_MSS;
    }

    private void parsePayload(byte[] payload) {

        int pos = 0;

        // At least three bytes must remain for another entry, so a zero-length entry in the last
        // two bytes is never read.
        while (pos + 2 < payload.length) {

            // The id is not masked, so id bytes from 0x80 upward become negative and end in the
            // default branch.
            int paramId = payload[pos++];
            int paramLen = payload[pos++] & 0xFF;

            // An entry that claims more bytes than remain is logged, and pos moves past the end,
            // which stops the loop.
            if (paramLen > payload.length - pos) {

                DQLog.w(2, TAG, "Excessive length {} for parameter {} in CIAO message", paramLen, paramId);
                pos += paramLen;
                continue;
            }

            switch (paramId) {

                case CIAO_PARAM_PROTOCOL_VERSION :
                    if (paramLen == CIAO_LEN_PROTOCOL_VERSION) {
                        protocolVersion = payload[pos] & 0xFF;
                    }
                    else {
                        DQLog.w(2, TAG, "Invalid length {} for PROTOCOL_VERSION in CIAO message", paramLen);
                    }
                    break;

                // Each value byte is one mid, read as unsigned. Repeated entries append, so
                // duplicates are kept.
                case CIAO_PARAM_SUPPORTED_MIDS :
                    for (int i = pos; i < pos + paramLen; ++i) {

                        supportedMids.add(payload[i] & 0xFF);
                    }
                    break;

                case CIAO_PARAM_WIN_SIZE :
                    if (paramLen == CIAO_LEN_WIN_SIZE) {

                        winSize = payload[pos] & 0xFF;
                    }
                    else {

                        DQLog.w(2, TAG, "Invalid length {} for WIN_SIZE in CIAO message", paramLen);
                    }
                    break;

                case CIAO_PARAM_ACK_DELAYED_TIME_MS :
                    if (paramLen == CIAO_LEN_ACK_DELAYED_TIME_MS) {

                        // Two-byte big-endian value. The mask clears the sign bits spread from the
                        // first byte: 0x81 0x00 gives 0xFFFF8100, then 0x8100 = 33024.
                        ackDelayedTimeMs = (payload[pos] << 8);
                        ackDelayedTimeMs |= (payload[pos + 1] & 0xFF);
                        ackDelayedTimeMs &= 0x0000FFFF;
                    }
                    else {

                        DQLog.w(2, TAG, "Invalid length {} for ACK_DELAYED_TIME_MS in CIAO message", paramLen);
                    }
                    break;

                case CIAO_PARAM_MSS :
                    if (paramLen == CIAO_LEN_MSS) {

                        maximumSegmentSize = (payload[pos] << 8);
                        maximumSegmentSize |= (payload[pos + 1] & 0xFF);
                        maximumSegmentSize &= 0x0000FFFF;
                    }
                    else {

                        DQLog.w(2, TAG, "Invalid length {} for MSS in CIAO message", paramLen);
                    }
                    break;

                default :
                    DQLog.w(2, TAG, "Unhandled parameter id {} in CIAO message", paramId);
                    break;
            }

            // Moves past the value whether the entry was used, rejected for its length, or
            // unknown.
            pos += paramLen;
        }
    }

    @Override
    byte[] getRawPayload() {

        // Each value is cut to its field width, for example MSS 255 is written as 0x00 0xFF.
        byte[] partialPayload = {
                CIAO_PARAM_PROTOCOL_VERSION,
                CIAO_LEN_PROTOCOL_VERSION,
                (byte) protocolVersion,
                CIAO_PARAM_ACK_DELAYED_TIME_MS,
                CIAO_LEN_ACK_DELAYED_TIME_MS,
                (byte) (ackDelayedTimeMs >> 8),
                (byte) (ackDelayedTimeMs & 0x00FF),
                CIAO_PARAM_WIN_SIZE,
                CIAO_LEN_WIN_SIZE,
                (byte) winSize,
                CIAO_PARAM_MSS,
                CIAO_LEN_MSS,
                (byte) (maximumSegmentSize >> 8),
                (byte) (maximumSegmentSize & 0x00FF),
        };

        byte[] res = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {

            baos.write(partialPayload);

            if(supportedMids.size() > 0) {

                // The mid count is written in one byte, so the list must stay within 255 entries
                // for the length to match.
                baos.write(new byte[]{CIAO_PARAM_SUPPORTED_MIDS, (byte) supportedMids.size()});

                for (Integer mid : supportedMids) {

                    baos.write(mid.byteValue());
                }
            }
        }
        catch (IOException e) {
            // A write failure is logged and gives a null payload.
            DQLog.e(2, TAG, e.getMessage());

            return null;
        }

        if (baos.size() > 0) {

            res = baos.toByteArray();
        }

        return res;
    }
}
