/*
 * Wraps android.util.Log behind a constant switch; with showLogs false, every method returns
 * without logging. Each level has one overload that passes an Exception through as the throwable
 * and a varargs overload that builds its text with formatLog.
 */
package com.evlavan.SmartCalculator.util;

import android.util.Log;

public final class Logger {
    /**
     * Every method below checks this flag before calling Log.
     */
    private static final boolean showLogs = false;

    public static void d(String tag, String msg, Exception object) {
        if(showLogs) {
            Log.d(tag, msg, object);
        }
    }

    /**
     * An Exception as the third argument binds to the overload above; anything else goes into the
     * varargs array.
     */
    public static void d(String tag, String msg, Object... object) {
        if(showLogs) {
            Log.d(tag, formatLog(tag, msg, object));
        }
    }

    public static void e(String tag, String msg, Exception object) {
        if(showLogs) {
            Log.e(tag, msg, object);
        }
    }

    public static void e(String tag, String msg, Object... object) {
        if(showLogs) {
            Log.e(tag, formatLog(tag, msg, object));
        }
    }

    public static void i(String tag, String msg, Exception object) {
        if(showLogs) {
            Log.i(tag, msg, object);
        }
    }

    public static void i(String tag, String msg, Object... object) {
        if(showLogs) {
            Log.i(tag, formatLog(tag, msg, object));
        }
    }

    public static void v(String tag, String msg, Exception object) {
        if(showLogs) {
            Log.v(tag, msg, object);
        }
    }

    public static void v(String tag, String msg, Object... object) {
        if(showLogs) {
            Log.v(tag, formatLog(tag, msg, object));
        }
    }

    public static void w(String tag, String msg, Exception object) {
        if(showLogs) {
            Log.w(tag, msg, object);
        }
    }

    public static void w(String tag, String msg, Object... object) {
        if(showLogs) {
            Log.w(tag, formatLog(tag, msg, object));
        }
    }

    /**
     * Tag T, message m and arguments 1 and 2 give "m > T  >>  1 | 2 | ". Each argument, null
     * included, is rendered with String.valueOf.
     */
    private static String formatLog(final String tag, final String msg, final Object... object){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(msg);
        stringBuilder.append(" > ");
        stringBuilder.append(tag);
        stringBuilder.append("  >>  ");
        for(Object obj : object){
            stringBuilder.append(String.valueOf(obj));
            stringBuilder.append(" | ");
        }

        return stringBuilder.toString();
    }
}
