package com.dralelix.sdk.utils;

public class DebugUtils {

    /**
     * Logs the message at debug level together with the name of the calling thread.
     */
    public static void debugLogThread(String tag, String message) {
        DQLog.d(tag, "[{}] {}", Thread.currentThread().getName(), message);
    }
}
