package com.dralelix.sdk.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

public class ByteUtils {

    /**
     * Pads data with filler up to size bytes, after the data or, with atStart, before it. Data of
     * size bytes or more is returned unchanged.
     */
    public static byte[] fillToSize(byte[] data, int size, byte filler, boolean atStart) {
        if (data.length >= size) return data;
        byte[] out = new byte[size];
        Arrays.fill(out, filler);
        System.arraycopy(data, 0, out, atStart ? size - data.length : 0, data.length);
        return out;
    }

    /**
     * Returns the bytes written into buffer so far (index 0 up to its position).
     */
    public static byte[] flushBuffer(ByteBuffer buffer) {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    public static byte[] getFirstBytes(byte[] data, int n) {
        return Arrays.copyOfRange(data, 0, n);
    }

    public static byte[] getLastBytes(byte[] data, int n) {
        return Arrays.copyOfRange(data, data.length - n, data.length);
    }

    public static byte[] getPrimitiveArray(Vector<Byte> bytes) {
        byte[] out = new byte[bytes.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = bytes.get(i);
        }
        return out;
    }

    /**
     * Returns a reversed copy of data.
     */
    public static byte[] reverseBytes(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[data.length - 1 - i];
        }
        return out;
    }
}
