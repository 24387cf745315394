package com.dralelix.sdk.core;

import java.util.Arrays;

/**
 * Receive byte buffer of DQV2ProtocolParser: bytes are appended at the end and packets are taken
 * from the front. Used only under the parser's lock, so it is not synchronized itself.
 */
class ReceiveBuffer {

    private byte[] bytes = new byte[0];

    void put(byte[] data) {
        byte[] joined = Arrays.copyOf(bytes, bytes.length + data.length);
        System.arraycopy(data, 0, joined, bytes.length, data.length);
        bytes = joined;
    }

    int bytesCount() {
        return bytes.length;
    }

    byte getByte(int index) {
        return bytes[index];
    }

    /**
     * Removes and returns the first n bytes; IllegalStateException when n is negative or more than
     * the buffered count.
     */
    byte[] take(int n) {
        if (n < 0 || n > bytes.length) {
            throw new IllegalStateException("Cannot take " + n + " of " + bytes.length + " bytes");
        }
        byte[] taken = Arrays.copyOf(bytes, n);
        bytes = Arrays.copyOfRange(bytes, n, bytes.length);
        return taken;
    }

    void setEmpty() {
        bytes = new byte[0];
    }
}
