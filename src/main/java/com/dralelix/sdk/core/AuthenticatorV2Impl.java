package com.dralelix.sdk.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Challenge response of the V2 handshake (UnauthState, AUTH_EXTRA). AES means AES-256/ECB/NoPadding
 * (javax.crypto), one 16-byte block at a time.
 *   K  = SHA-256(UTF-8 bytes of the developer key string)          (32 bytes)
 *   b1 = AES(K, challenge), b2 = AES(K, b1), b3 = AES(K, b2), b4 = AES(K, b3)
 * where the challenge is the 16-byte AUTH_EXTRA payload from the device.
 * Result: [b1, b2 || b3, b4]: b1 is the AUTH_EXTRA response, b2 || b3 the session key and b4 the
 * session IV of DraleLixBLECrypter, with which the device encrypts its AUTH_OK.
 * No result (an empty response) for a null key or a challenge that is not 16 bytes long.
 * A device holding another key rejects b1, and its AUTH_OK does not decrypt to "OK" here.
 */
class AuthenticatorV2Impl implements Authenticator {

    private final String password;

    AuthenticatorV2Impl(String password) {
        this.password = password;
    }

    @Override
    public List<byte[]> computePassword(byte[] seed) {
        if (password == null || seed == null || seed.length != 16) {
            return null;
        }
        byte[] k = keyFor(password);
        return withSessionKeys(k, aes(k, seed));
    }

    /**
     * K = SHA-256 of the UTF-8 bytes of the developer key.
     */
    static byte[] keyFor(String developerKey) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(developerKey.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-256/ECB/NoPadding encryption of data (whole 16-byte blocks) with k.
     */
    static byte[] aes(byte[] k, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * [response, c1 || c2, c3] with c1 = AES(k, last 16 bytes of response), c2 = AES(k, c1),
     * c3 = AES(k, c2).
     */
    static Vector<byte[]> withSessionKeys(byte[] k, byte[] response) {
        byte[] c1 = aes(k, Arrays.copyOfRange(response, response.length - 16, response.length));
        byte[] c2 = aes(k, c1);
        byte[] sessionKey = Arrays.copyOf(c1, 32);
        System.arraycopy(c2, 0, sessionKey, 16, 16);

        Vector<byte[]> result = new Vector<>();
        result.add(response);
        result.add(sessionKey);
        result.add(aes(k, c2));
        return result;
    }
}
