package com.obvonia.sdk.code;

import android.app.Application;
import android.content.Context;

/**
 * Finds the running Application, since the SDK is never handed a Context.
 */
public final class ApplicationHolder {

    /**
     * ActivityThread is hidden API, so it is reached by reflection; any failure returns null.
     */
    public static Application getApplication() {
        try {
            // currentApplication is static, hence invoke on null.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Logger.logStackTrace(e);
            return null;
        }
    }

    /**
     * The same object as getApplication, so null whenever the reflection fails.
     */
    public static Context getContext() {
        return getApplication();
    }
}
