package com.dralelix.sdk.utils;

import android.util.Log;

/**
 * SDK logging on top of android.util.Log. Messages take "{}" placeholders, filled in order with the
 * arguments; arguments beyond the placeholders are dropped.
 * A message is written when its priority (android.util.Log.VERBOSE .. ASSERT) is at least the
 * level set with setLogLevel. Categories are bit flags (1, 2, 4, ...): a message with a category
 * is written only when its flag is among those enabled with enableCategory (3 enables 1 and 2).
 */
public class DQLog {

    private static int logLevel = Log.VERBOSE;
    private static int enabledCategories = 0;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void enableCategory(int categories) {
        enabledCategories |= categories;
    }

    public static void d(String tag, String msg, Object... args) {
        log(Log.DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(Log.ERROR, tag, msg, args);
    }

    public static void wtf(String tag, String msg, Object... args) {
        log(Log.ASSERT, tag, msg, args);
    }

    public static void i(int category, String tag, String msg, Object... args) {
        if (isCategoryEnabled(category)) log(Log.INFO, tag, msg, args);
    }

    public static void w(int category, String tag, String msg, Object... args) {
        if (isCategoryEnabled(category)) log(Log.WARN, tag, msg, args);
    }

    public static void e(int category, String tag, String msg, Object... args) {
        if (isCategoryEnabled(category)) log(Log.ERROR, tag, msg, args);
    }

    private static boolean isCategoryEnabled(int category) {
        return (enabledCategories & category) != 0;
    }

    private static void log(int priority, String tag, String msg, Object... args) {
        if (priority < logLevel) return;
        Log.println(priority, tag, format(msg, args));
    }

    static String format(String msg, Object... args) {
        if (msg == null || args == null || args.length == 0) return String.valueOf(msg);
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = msg.indexOf("{}", start)) >= 0) {
            sb.append(msg, start, at).append(args[argIndex++]);
            start = at + 2;
        }
        return sb.append(msg.substring(start)).toString();
    }
}
