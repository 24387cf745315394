package com.dralelix.sdk.core;

/**
 * Crypter of a unit without a session key: data passes unchanged.
 */
class NullCrypter implements Crypter {

    @Override
    public byte[] decrypt(byte[] data) {
        return data;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return data;
    }
}
