package com.dralelix.sdk.core;

import android.util.Base64;

/**
 * class in charge of manage developer key related aspects like the conversion of the string-encoded key into a byte array
 */
public class DeveloperKeyUtils {

    /**
     * static method in charge of decoding a Developer Key in Base64 and convert it to byte[]
     * @param developerKey string representing the key in B64
     * @return array of bytes
     */
    public static byte[] decodeDeveloperKey(String developerKey){
        // Invalid Base64 makes android.util.Base64 throw IllegalArgumentException instead of
        // returning null.
        return Base64.decode(developerKey, Base64.DEFAULT);
    }
}
