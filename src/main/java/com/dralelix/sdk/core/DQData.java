package com.dralelix.sdk.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One value of a property, stamped with its creation time. It holds either raw bytes or a number;
 * a number's raw form is its integer part as 8 big-endian bytes. Raw bytes read as a number are
 * unsigned big-endian, as text UTF-8, as a boolean their first byte != 0.
 */
public class DQData {

    private final long timestamp = System.currentTimeMillis();
    private final byte[] rawValue;
    private final Double doubleValue;

    public DQData(byte[] raw) {
        this.rawValue = raw;
        this.doubleValue = null;
    }

    public DQData(double value) {
        this.rawValue = ByteBuffer.allocate(8).putLong((long) value).array();
        this.doubleValue = value;
    }

    /**
     * Reads the bytes as an unsigned big-endian number; longer arrays keep their last 8 bytes.
     */
    static long longForRaw(byte[] raw) {
        long result = 0;
        for (byte b : raw) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getRawValue() {
        return rawValue;
    }

    public double getDoubleValue() {
        if (doubleValue != null) {
            return doubleValue;
        }
        return rawValue == null ? 0 : longForRaw(rawValue);
    }

    public String getStringValue() {
        if (doubleValue != null) {
            return String.valueOf(doubleValue);
        }
        return rawValue == null ? null : new String(rawValue, StandardCharsets.UTF_8);
    }

    public boolean getBoolValue() {
        if (doubleValue != null) {
            return doubleValue != 0;
        }
        return rawValue != null && rawValue.length > 0 && rawValue[0] != 0;
    }
}
