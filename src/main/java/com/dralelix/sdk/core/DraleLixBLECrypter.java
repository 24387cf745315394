/*
 * Encrypts and decrypts a unit's traffic with one key and IV pair fixed at construction. Each call
 * builds a fresh Cipher, so no chaining state carries from one message to the next. A failure is
 * logged and turned into a null result, which callers treat as a packet they cannot use.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session crypter: AES-256/CBC/NoPadding with key = the 32-byte session key and IV = the 16-byte
 * session IV that the authenticator derived (AuthenticatorV2Impl, AuthenticationV1). Data must be
 * whole 16-byte blocks.
 */
class DraleLixBLECrypter implements Crypter {

    private static final String TAG = "DraleLixBLECrypter";

    private final byte[] key;
    private final byte[] iv;

    DraleLixBLECrypter(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        // A null input gives null, which the V1 driver skips like any body it cannot decrypt.
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // With NoPadding, doFinal throws for a length that is not a multiple of 16, so 20
            // bytes land in the catch while 32 bytes pass.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            DQLog.e(2, TAG, "Cannot decrypt {} bytes: {}", data.length, e.getMessage());
            return null;
        }
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            DQLog.e(2, TAG, "Cannot encrypt {} bytes: {}", data.length, e.getMessage());
            return null;
        }
    }
}
