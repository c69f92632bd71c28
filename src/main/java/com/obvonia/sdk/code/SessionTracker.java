/*
 * Keeps the session id and foreground timing, driven by ActivityTracker's foreground and
 * background notices, and reports "resume" and "pause" events through EventReporter. A new session
 * starts when the app returns after staying in background longer than sessionTimeoutMs.
 */
package com.obvonia.sdk.code;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SessionTracker implements ActivityTracker.ForegroundListener {
    public String sessionId;
    public long pausedAt = 0;
    public long foregroundStartedAt = 0;
    /**
     * A return after more than 30 s in background starts a new session.
     */
    public long sessionTimeoutMs = 30000;
    public long lastForegroundDuration = 0;

    public static final class SessionHolder {
        public static final SessionTracker instance = new SessionTracker();
    }

    /**
     * Session management
     */
    @Override
    public void onForeground(Activity activity) {
        Logger.logWarn("SessionManager onForeground: " + activity);

        // pausedAt is 0 before any background period, so the first foreground keeps the id set by
        // AOA.init. If the app paused at 100000 and came back at 131000, then 31000 > 30000 and a
        // new id is made. Coming back at 130000 keeps the id, because the test is strict.
        if (pausedAt > 0) {
            if (System.currentTimeMillis() - pausedAt > sessionTimeoutMs) {
                newSession();
            }
            pausedAt = 0;
        }
        // An existing start, such as one set by AOA.init, is kept, so the pause duration counts
        // from the earliest start.
        if (foregroundStartedAt == 0) {
            foregroundStartedAt = System.currentTimeMillis();
        }

        EventReporter.EventReporterHolder.instance.report("resume", null);
    }

    @Override
    public void onBackground(Activity activity) {
        Logger.logWarn("SessionManager onBackground: " + activity);
        pausedAt = System.currentTimeMillis();
        // If the foreground started at 10000 and the background begins at 25000, dur is 15000. The
        // start is then cleared so the next onForeground records a fresh one.
        lastForegroundDuration = pausedAt - foregroundStartedAt;
        foregroundStartedAt = 0;
        Logger.logWarn("SessionManager EVENT_PAUSE dur: " + lastForegroundDuration);

        Map<String, Object> data = new HashMap<>();
        data.put("dur", lastForegroundDuration);
        EventReporter.EventReporterHolder.instance.report("pause", data);
    }

    private void newSession() {
        sessionId = UUID.randomUUID().toString();
    }

}
