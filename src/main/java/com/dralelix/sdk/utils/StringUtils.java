package com.dralelix.sdk.utils;

public class StringUtils {

    /**
     * Two lowercase hex digits per byte, e.g. "0a1b"; "null" for a null array.
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) return "null";
        return new String(Hex.encodeHex(data, true));
    }
}
