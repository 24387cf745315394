/*
 * Turns raw protocol packets into typed message objects and holds the fields that every message
 * type shares. Two static factories choose a subclass from the packet's 16-bit message ID: one for
 * bootloader traffic and one for a normal session. Both test for fast-structured packets first,
 * because those are wrapped without an ID lookup. An ID a factory does not recognise yields null,
 * so every caller has to handle a null message. Each instance built from a packet keeps the packet
 * in data and its ID in mid, which the protocol manager later switches on.
 */
package com.dralelix.sdk.core;

class DQV2Message {
    /**
     * Recognises only ACK, SEED, NAK and the four bootloader query IDs, and returns null for every
     * other ID.
     */
    static DQV2Message createBootloaderMessageFromPacket(byte[] packet) {
        if (DQV2ProtocolParser.packetIsFastStructured(packet))
            return new FastStructuredDataMessage(packet);

        // The mask keeps the low 16 bits as a non-negative int, so a value read as -1 becomes
        // 65535 before it is matched against the case constants.
        int messageId = DQV2ProtocolParser.getMessageIdForPacket(packet) & 0xFFFF;

        switch (messageId) {
            case DQV2Defines.ACK: {
                return new AckMessage(packet);
            }

            case DQV2Defines.SEED: {
                return new SeedMessage(packet);
            }

            case DQV2Defines.NAK: {
                return new NakMessage(packet);
            }
            // These four query replies share one message class; the mid stored by the constructor
            // still tells them apart when the manager dispatches them.
            case DQV2Defines.BOOTLOADER_VERSION:
            case DQV2Defines.UNIT_DESCRIPTION:
            case DQV2Defines.GET_BOOTLOADER_STATUS:
            case DQV2Defines.FIRMWARE_VERSION:
            {
                return new ValueUpdatedMessage(packet);
            }
            default: {
                return null;
            }
        }
    }

    static DQV2Message createMessageFromPacket(byte[] packet) {
        if(DQV2ProtocolParser.packetIsFastStructured(packet))
            return new FastStructuredDataMessage(packet);

        // This check runs after the fast-structured test, so a fast-structured packet shorter than
        // 6 bytes is still wrapped instead of being dropped.
        if(packet.length < 6)
            return null; // not enough bytes to read header

        int messageId = DQV2ProtocolParser.getMessageIdForPacket(packet) & 0xFFFF;

        switch (messageId) {
            case DQV2Defines.AUTH_REQ: {
                return new AuthReqMessage(packet);
            }

            case DQV2Defines.AUTH_CAPA_REQ: {
                return new AuthCapaReqMessage(packet);
            }

            case DQV2Defines.AUTH_CAPA_REP: {
                return new AuthCapaRepMessage(packet);
            }

            case DQV2Defines.AUTH_OK: {
                return new AuthOkMessage(packet);
            }

            case DQV2Defines.AUTH_REP: {
                return new AuthRepMessage(packet);
            }

            case DQV2Defines.AUTH_EXTRA: {
                return new AuthExtraMessage(packet);
            }

            case DQV2Defines.AUTH_KO: {
                return new AuthKoMessage(packet);
            }

            case DQV2Defines.ACK: {
                return new AckMessage(packet);
            }

            case DQV2Defines.NAK: {
                return new NakMessage(packet);
            }

            case DQV2Defines.CLOSE: {
                return new CloseMessage(packet);
            }

            case DQV2Defines.SUPPORTED_CH_REQ: {
                return new SupportedChReqMessage(packet);
            }

            case DQV2Defines.SUPPORTED_CH_REP: {
                return new SupportedChRepMessage(packet);
            }

            // Request, reply and NAK share ChConfigMessage; the manager tells reply from NAK by
            // the mid each instance carries.
            case DQV2Defines.CH_CONFIG_REQ:
            case DQV2Defines.CH_CONFIG_REP:
            case DQV2Defines.CH_CONFIG_NAK: {
                return new ChConfigMessage(packet);
            }

            case DQV2Defines.CIAO: {
                return new CiaoMessage(packet);
            }

            case DQV2Defines.VALUE_UPDATED: {
                return new ValueUpdatedMessage(packet);
            }

            case DQV2Defines.TIME_BUFFERED_READ_REQ:
            case DQV2Defines.TIME_BUFFERED_SUBSCRIBE_REQ:
            case DQV2Defines.TIME_BUFFERED_VALUE_UPDATED: {
                return new TimeBufferedDataRequestMessage(packet);
            }

            case DQV2Defines.FAST_READ_REQ:
            case DQV2Defines.FAST_SUBSCRIBE_REQ:
            case DQV2Defines.READ_REQ:
            case DQV2Defines.SUBSCRIBE_REQ:
            case DQV2Defines.UNSUBSCRIBE_REQ: {
                return new DataRequestMessage(packet);
            }

            case DQV2Defines.WRITE_REQ: {
                return new DataWriteMessage(packet);
            }

            default: {
                return null;
            }
        }
    }

    /**
     * Instances built without a packet keep this default ID; the packet constructor replaces it
     * with the ID read from the packet.
     */
    short mid = DQV2Defines.CLOSE;
    /**
     * Evaluated per instance, so it holds the runtime subclass name, for example "AckMessage".
     */
    String name = getClass().getSimpleName();
    byte[] data;

    /**
     * The assembler builds each outgoing packet from this payload and mid, so a message type that
     * does not override it is sent with an empty payload.
     */
    byte[] getRawPayload()
    {
        return new byte[0];
    }

    DQV2Message() {

    }

    DQV2Message(byte[] data) {
        this();
        this.data = data;
        // The cast keeps the low 16 bits of the parsed ID, matching the short constants the
        // manager's switch statements use.
        this.mid = (short) DQV2ProtocolParser.getMessageIdForPacket(this.data);
    }


}
