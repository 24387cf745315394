package com.dralelix.sdk.core;

class DQV2Message {
    /**
     * Bootloader packets are decoded here. A fast-structured packet is checked first, so it never
     * reaches the id switch. There is no minimum-length check before the id is read, unlike
     * createMessageFromPacket.
     */
    static DQV2Message createBootloaderMessageFromPacket(byte[] packet) {
        if (DQV2ProtocolParser.packetIsFastStructured(packet))
            return new FastStructuredDataMessage(packet);

        // Masking to 16 bits keeps the id in 0..65535, so a negative value cannot match a case and
        // falls to default.
        int messageId = DQV2ProtocolParser.getMessageIdForPacket(packet) & 0xFFFF;

        switch (messageId) {
            case 0: {
                return new AckMessage(packet);
            }

            case 2: {
                return new SeedMessage(packet);
            }

            case 127: {
                return new NakMessage(packet);
            }
            // Ids 1, 4, 12 and 20 all decode to the same class. The manager's bootloader dispatch
            // routes each of them to onValueUpdated.
            case 1:
            case 4:
            case 12:
            case 20:
            {
                return new ValueUpdatedMessage(packet);
            }
            default: {
                // Unknown ids yield null, and the listener receives that null.
                return null;
            }
        }
    }

    static DQV2Message createMessageFromPacket(byte[] packet) {
        if(DQV2ProtocolParser.packetIsFastStructured(packet))
            return new FastStructuredDataMessage(packet);

        // Fast-structured packets are returned above, before this length check, so only regular
        // packets need six header bytes.
        if(packet.length < 6)
            return null; // not enough bytes to read header

        int messageId = DQV2ProtocolParser.getMessageIdForPacket(packet) & 0xFFFF;

        switch (messageId) {
            case 3: {
                return new AuthReqMessage(packet);
            }

            case 1: {
                return new AuthCapaReqMessage(packet);
            }

            case 2: {
                return new AuthCapaRepMessage(packet);
            }

            case 6: {
                return new AuthOkMessage(packet);
            }

            case 4: {
                return new AuthRepMessage(packet);
            }

            case 5: {
                return new AuthExtraMessage(packet);
            }

            case 7: {
                return new AuthKoMessage(packet);
            }

            case 0: {
                return new AckMessage(packet);
            }

            case 127: {
                return new NakMessage(packet);
            }

            case 113: {
                return new CloseMessage(packet);
            }

            case 16: {
                return new SupportedChReqMessage(packet);
            }

            case 17: {
                return new SupportedChRepMessage(packet);
            }

            // All three ids share one class. The manager tells 19 from 20 apart by mid, not by
            // type.
            case 18:
            case 19:
            case 20: {
                return new ChConfigMessage(packet);
            }

            case 112: {
                return new CiaoMessage(packet);
            }

            case 48: {
                return new ValueUpdatedMessage(packet);
            }

            case 36:
            case 37:
            case 49: {
                return new TimeBufferedDataRequestMessage(packet);
            }

            case 32:
            case 33:
            case 34:
            case 35:
            case 38: {
                return new DataRequestMessage(packet);
            }

            case 39: {
                return new DataWriteMessage(packet);
            }

            default: {
                return null;
            }
        }
    }

    /**
     * A message built with the no-arg constructor keeps this value unless a subclass sets mid. 113
     * is also the Close id.
     */
    short mid = 113;
    String name = getClass().getSimpleName();
    byte[] data;

    byte[] getRawPayload()
    {
        return new byte[0];
    }

    DQV2Message() {

    }

    DQV2Message(byte[] data) {
        this();
        this.data = data;
        // The mid comes from the packet, so it equals the id the factories switched on for any id
        // below 32768.
        this.mid = (short) DQV2ProtocolParser.getMessageIdForPacket(this.data);
    }


}
