package com.dralelix.sdk.utils;

import java.nio.ByteBuffer;

/**
 * Unsigned reads and writes on ByteBuffers (in the buffer's byte order) and byte arrays.
 */
public class UnsignedUtils {

    public static short getUnsignedByte(ByteBuffer bb) {
        return (short) (bb.get() & 0xFF);
    }

    public static short getUnsignedByte(ByteBuffer bb, int index) {
        return (short) (bb.get(index) & 0xFF);
    }

    public static int getUnsignedShort(ByteBuffer bb) {
        return bb.getShort() & 0xFFFF;
    }

    public static void putUnsignedByte(ByteBuffer bb, int index, int value) {
        bb.put(index, (byte) (value & 0xFF));
    }

    public static void putUnsignedShort(ByteBuffer bb, int index, int value) {
        bb.putShort(index, (short) (value & 0xFFFF));
    }

    /**
     * Each byte of data as its unsigned value (0..255).
     */
    public static short[] getUnsignedIntArray(byte[] data) {
        short[] out = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (short) (data[i] & 0xFF);
        }
        return out;
    }
}
