package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashSet;

/**
 * AUTH_CAPA_REP (mid 0x02), device to SDK. Payload: one byte, the auth protocol the device offers:
 * 1 = AES256 (Defs.AUTH_CAPA_REP_AES256), 2 = AES256_LIGHT (Defs.AUTH_CAPA_REP_AES256_LIGHT); any
 * other value offers none, and UnauthState then goes no further.
 */
class AuthCapaRepMessage extends DQV2Message {

    private static final String TAG = "AuthCapaRepMessage";

    final HashSet<Byte> supportedProtocols = new HashSet<Byte>();

    AuthCapaRepMessage() {

        mid = 0x02;
    }

    AuthCapaRepMessage(byte[] rawPacket) {

        super(rawPacket);

        parsePayload(DQV2ProtocolParser.getPayloadForPacket(rawPacket));
    }

    /**
     * Only the first payload byte is read. Protocols 1 and 2 are recorded and any other value is
     * only logged. An empty payload throws ArrayIndexOutOfBoundsException.
     */
    void parsePayload(byte[] payload) {

        byte protocol = payload[0];

        if (1 == protocol) {

            supportedProtocols.add((byte) 1);
        }
        else if (2 == protocol) {

            supportedProtocols.add((byte) 2);
        }
        else {

            DQLog.i(2, TAG, "Unsupported protocol %02x found in AuthCapaRepMessage", protocol);
        }
    }

    /**
     * This reply is only decoded, so encoding yields an empty payload.
     */
    @Override
    byte[] getRawPayload() {

        DQLog.i(2, TAG, "Unimplemented method \"getRawPayload\" for AuthCapaRepMessage");
        return new byte[]{};
    }
}
