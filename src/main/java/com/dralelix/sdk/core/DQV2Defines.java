/*
 * Collects the integer constants of the V2 message format, such as start bytes, header field
 * indices, bit masks, channel types and message identifiers. It also provides static helpers that
 * work out where each header field sits. Header fields after the ctrl byte move one place to the
 * right for each optional byte before them. A sequence number byte is present when the start value
 * has bit 0x40 or 0x80 set, and a message id extension byte when the ctrl value has bit 0x80. A
 * length extension byte follows when the start value has bit 0x20.
 */
package com.dralelix.sdk.core;

final class DQV2Defines {

    /*
    *****************************************************************************************************************
    **** MESSAGE ****************************************************************************************************
    *****************************************************************************************************************
    */
    static final int SOP1 = 0x44;
    static final int SOP2 = 0x51;
    static final int SOP_LEN = 2;
    static final int SOP_FAST_STRUCT_PACKET = 0x80;


    static final int IDX_SOP1 = 0;
    static final int IDX_SOP2 = 1;
    /**
     * Keeps the low four bits; getSid applies it.
     */
    static final int SID_MASK = 0x0F;

    /* fast structured packet (no SOP) */
    static final int IDX_SOP_FAST = 0;
    static final int FAST_STRUCT_HEADER_LEN = 1;

    static final int MIN_PACKET_LEN = 6;
    static final int MIN_HEADER_LEN = SOP_LEN + 3; // 3 == SID byte + Len byte + CTRL byte
    static final int MIN_HEADER_LEN_NO_SOP = 3;

    /* GENERIC CHANNEL SPECIFICS */
    static final int IDX_CH_TYPE = 0;
    static final int IDX_CH_ID = 1;
    static final int IDX_CH_OPT_LEN = 2;
    static final int MIN_CH_SPEC_LEN = IDX_CH_OPT_LEN + 1;
    static final int CH_GENERIC = 0xFF;
    static final int CH_ANALOGIC = 0x01;
    static final int CH_CAN = 0x00;
    /* CAN channel specifics */
    static final int CAN_BUFFER_MASKS_N_FILTERS = 0x00;
    static final int CAN_N_BUFFERS = 0x00;
    static final int LEN_CAN_N_BUFFERS = 1;
    static final int CH_GENERIC_PROTOCOL_UID = 0x00;
    static final int CH_GENERIC_OPTION = 0;
    static final int CH_OPTION_LEN = 1;


    /* Channel configuration messages */
    static final int IDX_CTRL = 2;
    /* Minimum length of channel specifics in any channel configuration request and response is 3
     * it is the minimum length because only generic channel has this format and the minimum field
     * for a generic communication are: channel type (byte), channel id(byte), options length (byte)
     * For all the other channel types, these are not mandatory, and so included in the options of the
     * CH_CONFIG_REQ and CH_CONFIG_REP
     */
    static final int MIN_CH_CONF_SPEC_LEN = 3;
    static final int SUBSCRIBE_CAN_REQ = 0x33;
    static final int WRITE_CAN_REQ = 0x35;
    static final int UNSUBSCRIBE_CAN_REQ = 0x34;

    static final int MID_EXT_MASK = 0x80;
    static final int MID_EXT_LEN = 0x01;
    static final int EXTENDED_ID_MASK_BIT = 7;
    static final int EXTENDED_ID_MASK = 0x3FFF;
    static final int EXTENDED_ID_LIMIT = 64;
    /**
     * STANDARD_ID_MASK keeps six bits, 0 to 63, which is one less than EXTENDED_ID_LIMIT. The
     * extended masks keep 14 bits, up to 0x3FFF = 16383.
     */
    static final int STANDARD_ID_MASK = 0x3F;
    static final int IDX_MID = 3;
    /**
     * Returned by the index helpers when an optional field is absent. Callers must test for it
     * before using the result as an array index.
     */
    static final int IDX_INVALID = -1;
    static final int IDX_MID_EXT = 4;
    static final int LEN_EXT_MASK = 0x20;
    static final int EXTENDED_VALUE_LIMIT = 256;
    static final int EXTENDED_VALUE_MASK_BIT = 6;
    static final int EXTENDED_VALUE_MASK = 0x3FFF;
    static final int LEN_EXT_LEN = 1;
    static final int IDX_LEN = 4;
    static final int IDX_LEN_EXT = 5;

    /**
     * Values repeat across constants: 0x07 is both AUTH_KO and WRITE_FW, and 0x13 is both
     * CH_CONFIG_REP and DISCONNECT. A raw value alone therefore does not pick out one name.
     */
    static final int CH_CONFIG_REQ = 0x12;
    static final int CH_CONFIG_REP = 0x13;
    static final int CH_CONFIG_NAK = 0x14;
    static final int MORE_FRAG_MASK = 0x40;
    static final int REQ_ACK_MASK = 0x80;
    static final int IDX_SEQN = 3;
    static final int SEQN_LEN = 1;
    static final int VALUE_UPDATE_MIN_PAYLOAD = 3;
    static final int UNIT_DESCRIPTION = 0x04;
    static final int FAST_STRUCTURED_SUBSCRIBE_REQ = 0x28;
    static final int FAST_STRUCTURED_UPDATE = 0x32;
    static final int CHECKSUM_LEN = 1;
    static final int IDX_OFFSET_MID_EXT = 1;
    static final int FAST_STRUCTURED_UNSUBSCRIBE_REQ = 0x29;
    static final int VALUE_UPDATED = 0x30;
    static final int TIME_BUFFERED_VALUE_UPDATED = 0x31;
    static final int SUBSCRIBE_REQ = 0x23;
    static final int FAST_SUBSCRIBE_REQ = 0x21;
    static final int CIAO = 0x70;
    static final int TIME_BUFFERED_SUBSCRIBE_REQ = 0x25;
    static final int UNSUBSCRIBE_REQ = 0x26;
    static final int WRITE_REQ = 0x27;
    static final int FAST_READ_REQ = 0x20;
    static final int TIME_BUFFERED_READ_REQ = 0x24;
    static final int READ_REQ = 0x22;
    static final int SUPPORTED_CH_REP = 0x11;
    static final int SUPPORTED_CH_REQ = 0x10;
    static final int ACK = 0x00;
    static final int NAK = 0x7F;
    static final int CLOSE = 0x71;
    static final int PROTECT = 0x09;
    static final int SEED = 0x02;
    static final int AUTH_CAPA_REQ = 0x01;
    static final int AUTH_CAPA_REP = 0x02;
    static final int AUTH_REQ = 0x03;
    static final int AUTH_REP = 0x04;
    static final int AUTH_KO = 0x07;
    static final int AUTH_OK = 0x06;
    static final int WRITE_FW = 0x07;
    static final int SUPPORTED_MIDS = 0x00;
    static final int AUTH_EXTRA = 0x05;
    static final int REQUEST_WRITE_FW = 0x06;
    static final int CHECK_KEY_ID = 0x03;
    static final int SET_BOOTLOADER_STATUS = 0x0B;
    static final int GET_BOOTLOADER_STATUS = 0x0C;
    static final int DISCONNECT = 0x13;
    static final int ENDIANNESS_MOTOROLA = 0x00;
    static final int ENDIANNESS_INTEL = 0x01;
    static final int BOOTLOADER_VERSION = 0x01;
    static final int FIRMWARE_VERSION = 0x14;
    static final int WIN_SIZE = 0x01;
    static final int ACK_DELAYED_TIME_MS = 0x02;

    /**
     * The message id moves from index 3 to 4 when a sequence number byte occupies index 3, which
     * is IDX_SEQN.
     */
    static int getMidIdx(int start) {
        return (IDX_MID + (haveSeqN(start) ? 1 : 0)) & 0xFF;
    }

    /**
     * Returns IDX_INVALID unless ctrl has bit 0x80 set; otherwise returns the index of the byte
     * right after the message id.
     */
    static int getMidExtIdx(int start, int ctrl) {
        if (!haveMidExt(ctrl)) {
            return IDX_INVALID;
        }
        return (IDX_MID_EXT + (haveSeqN(start) ? 1 : 0)) & 0xFF;
    }

    /**
     * Index 4, plus one for each optional byte before the length. For example, a start value with
     * 0x80 and a ctrl value with 0x80 put the length at index 6.
     */
    static int getLenIdx(int start, int ctrl) {
        return (IDX_LEN + (haveSeqN(start) ? 1 : 0) + (haveMidExt(ctrl) ? 1 : 0)) & 0xFF;
    }

    /**
     * Applies only when the start value has bit 0x20 set; the extension sits right after the
     * length byte, at index 7 in the example above.
     */
    static int getLenExtIdx(int start, int ctrl) {
        if (!haveLenExt(start)) {
            return IDX_INVALID;
        }
        return (IDX_LEN_EXT + (haveSeqN(start) ? 1 : 0) + (haveMidExt(ctrl) ? 1 : 0)) & 0xFF;
    }

    /**
     * The header length is the index of the last header field plus one. With no optional bytes
     * this gives 5, which equals MIN_HEADER_LEN; with the sequence, id extension and length
     * extension bytes all present it gives 8.
     */
    static int headerLength(int start, int ctrl) {
        if (haveLenExt(start)) {
            return getLenExtIdx(start, ctrl) + 1;
        }
        return getLenIdx(start, ctrl) + 1;
    }

    static boolean haveSid(int start) {
        return (start & MORE_FRAG_MASK) == MORE_FRAG_MASK;
    }

    /**
     * Keeps only the low four bits, so the result is between 0 and 15.
     */
    static int getSid(int start) {
        return (start & SID_MASK) & 0xFF;
    }

    static boolean haveLenExt(int start) {
        return (start & LEN_EXT_MASK) == LEN_EXT_MASK;
    }

    static boolean haveMidExt(int start) {
        return (start & MID_EXT_MASK) == MID_EXT_MASK;
    }

    /**
     * Bit 0x40 or bit 0x80 in the start value means a sequence number byte follows the ctrl byte,
     * at IDX_SEQN.
     */
    static boolean haveSeqN(int start) {
        boolean moreFrag = (start & MORE_FRAG_MASK) == MORE_FRAG_MASK;
        boolean reqAck = (start & REQ_ACK_MASK) == REQ_ACK_MASK;
        return moreFrag || reqAck;
    }
}
