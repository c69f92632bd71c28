/*
 * Writes SDK log lines under the tag "AOA", each only when AOA.isDebug() is true. That check
 * includes spinLogEnabled, which is read once from a system property when this class loads.
 */
package com.obvonia.sdk.code;

import android.util.Log;

import com.obvonia.sdk.AOA;

import java.lang.reflect.Method;

public final class Logger {

    static final String tag = "AOA";
    /**
     * Fixed when the class loads, so a later change to the property is not seen by the running
     * process.
     */
    public static boolean spinLogEnabled = getSpinLogEnable();

    public static void logDebug(String msg) {
        if (AOA.isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void logWarn(String msg) {
        if (AOA.isDebug()) {
            Log.w(tag, msg);
        }
    }

    public static void logError(String msg) {
        if (AOA.isDebug()) {
            Log.e(tag, msg);
        }
    }

    public static void logStackTrace(Throwable th) {
        if (AOA.isDebug()) {
            Log.e(tag, Log.getStackTraceString(th));
        }
    }

    /**
     * Log as an error.
     */
    public static void logCollectFailure(Throwable th) {
        if (AOA.isDebug()) {
            Log.e(tag, "Failed collecting ivc data " + Log.getStackTraceString(th));
        }
    }

    private static boolean getSpinLogEnable() {
        String spinEnable = "false";
        try {
            // SystemProperties is a hidden platform class reached through reflection. Any failure
            // keeps "false", and the warning is written with Log.w directly, whatever the debug
            // setting.
            Class<?> systemCls = Class.forName("android.os.SystemProperties");
            Method getMethod = systemCls.getMethod("get", String.class, String.class);
            Object obj = getMethod.invoke(null, "debug.spinlog.enable", "");
            spinEnable = (String) obj;
        } catch (Exception e) {
            Log.w(tag, "get prop error: " + e.getMessage());

        }
        // Calling equals on the constant tolerates a null result; only the exact text "true"
        // enables logging.
        return "true".equals(spinEnable);
    }
}
