/*
 * Follows application activity lifecycle callbacks to keep a most-recent-first stack of live
 * activities and to tell ForegroundListeners when the app enters the foreground or background.
 * startedCount counts started activities that are not recreations; a stop that brings it to zero
 * or below marks the background, and the next resume clears it. configChangeCount absorbs the
 * stop/start pair of an activity recreated for a configuration change, so a rotation is not
 * reported as leaving the app.
 */
package com.obvonia.sdk.code;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static final ActivityTracker INSTANCE = new ActivityTracker();
    public final LinkedList<Activity> activityStack = new LinkedList<>();
    public final CopyOnWriteArrayList<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    public int startedCount = 0;
    /**
     * Example of one visible activity being rotated: its stop sets this to -1 while startedCount
     * stays 1. The new instance's onCreate then skips the foreground notice, and its onStart
     * brings this back to 0 without counting.
     */
    public int configChangeCount = 0;
    public boolean inBackground = false;

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // The first created activity counts as entering the foreground, unless it returns from the
        // background (onActivityResumed reports that) or replaces one recreated for a
        // configuration change.
        if (activityStack.size() == 0 && !inBackground && configChangeCount == 0) {
            notifyListeners(activity, true);
        }
        moveToTop(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // While the app is in background, the activity is moved up in onActivityResumed instead,
        // where the foreground notice is also sent.
        if (!inBackground) {
            moveToTop(activity);
        }
        if (configChangeCount < 0) {
            ++configChangeCount;
        } else {
            ++startedCount;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        moveToTop(activity);
        if (inBackground) {
            inBackground = false;
            notifyListeners(activity, true);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.isChangingConfigurations()) {
            --configChangeCount;
        } else {
            --startedCount;
            // Uses <= so that a count driven below zero, such as by stopping an activity started
            // before register(), still marks the background.
            if (startedCount <= 0) {
                inBackground = true;
                notifyListeners(activity, false);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity,
                                            @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Only destruction removes an activity; stopped activities stay in the stack.
        activityStack.remove(activity);
    }

    public void notifyListeners(Activity activity, boolean isForeground) {
        Logger.logDebug("postStatus isForeground:" + isForeground);
        // CopyOnWriteArrayList iteration walks a snapshot, so a listener added during notification
        // causes no ConcurrentModificationException.
        if (!listeners.isEmpty()) {
            for (ForegroundListener listener : listeners) {
                if (isForeground) {
                    listener.onForeground(activity);
                } else {
                    listener.onBackground(activity);
                }
            }

        }
    }


    /**
     * Keeps the latest activity at index 0. An activity already first is left in place; any other
     * is removed and re-added at the front, so [B, A] given A becomes [A, B].
     */
    public void moveToTop(Activity activity) {
        if (activityStack.contains(activity)) {
            if (!activityStack.getFirst().equals(activity)) {
                activityStack.remove(activity);
                activityStack.addFirst(activity);
            }
        } else {
            activityStack.addFirst(activity);
        }
    }

    public interface ForegroundListener {
        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }
}
