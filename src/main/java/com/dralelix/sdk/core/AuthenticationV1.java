package com.dralelix.sdk.core;

import java.util.Arrays;
import java.util.Vector;

/**
 * Legacy V1 handshake of the DraleLix IO units (BluetoothLEHardwareModule, Bluetooth21HardwareModule,
 * GenericDQHardwareModule): the unit sends a challenge of at least 128 bytes, the app answers with
 * 128 bytes, the unit acknowledges with 16 bytes.
 * K as in AuthenticatorV2Impl, from SharedObjects.getDeveloperKey().
 * response = AES-256/ECB/NoPadding(K, first 128 challenge bytes); later bytes are ignored.
 * Session key and IV follow from the last response block r as in AuthenticatorV2Impl:
 * c1 = AES(K, r), c2 = AES(K, c1), c3 = AES(K, c2); result [response, c1 || c2, c3].
 * Ack: its first 16 bytes decrypt with that session crypter to 4F 4B ("OK") and 14 zero bytes;
 * only the first two plain bytes are checked.
 */
enum AuthenticationV1 {
    SHARED;

    /**
     * @return [response, session key, session IV], or null without a developer key
     */
    Vector<byte[]> computePassword(byte[] challenge) {
        String developerKey = SharedObjects.MAIN_INSTANCE.getDeveloperKey();
        if (developerKey == null) {
            return null;
        }
        byte[] k = AuthenticatorV2Impl.keyFor(developerKey);
        return AuthenticatorV2Impl.withSessionKeys(k, AuthenticatorV2Impl.aes(k, Arrays.copyOf(challenge, 128)));
    }

    boolean isAuthAck(byte[] data, Crypter crypter) {
        byte[] plain = crypter.decrypt(Arrays.copyOf(data, 16));
        return plain != null && plain.length >= 2
                && (((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF)) == Defs.AUTH_OK_ACK_MESSAGE;
    }
}
