package com.dralelix.sdk.core;

/**
 * Decrypts what a unit sends, and encrypts what it is sent, once a session key exists
 * (DQUnit.crypter).
 */
interface Crypter {

    /**
     * @return the plain bytes, or null when data cannot be decrypted
     */
    byte[] decrypt(byte[] data);

    /**
     * @return the encrypted bytes, or null when data cannot be encrypted
     */
    byte[] encrypt(byte[] data);
}
