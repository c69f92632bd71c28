/*
 * Public entry point of the SDK. setHost stores the server host, init registers a channel token
 * and starts asynchronous initialization, and event forwards events for registered channels to the
 * background dispatcher. The host must be set before init. A channel must pass through init before
 * its events are sent, because event looks its token up in the reporter's channel map that init
 * fills. While the reporter is still NOT_INIT, init also hooks the activity lifecycle tracker to
 * the session tracker and creates the first session id.
 */
package com.obvonia.sdk;

import android.text.TextUtils;

import com.obvonia.sdk.code.ActivityTracker;
import com.obvonia.sdk.code.ApplicationHolder;
import com.obvonia.sdk.code.ChannelInitCallback;
import com.obvonia.sdk.code.EventDispatcher;
import com.obvonia.sdk.code.EventReporter;
import com.obvonia.sdk.code.HostHolder;
import com.obvonia.sdk.code.InitStatus;
import com.obvonia.sdk.code.Logger;
import com.obvonia.sdk.code.SessionTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AOA {
    /**
     * Combined with Logger.spinLogEnabled in isDebug(); either one being true turns logging on.
     */
    private static boolean isDebug = false;

    public static void setHost(String host) {
        Logger.logWarn("AOAManager setHost: " + host);
        // Only the first non-empty host is kept: setHost("a") then setHost("b") leaves "a". A null
        // or empty value leaves the holder empty, so a later call can still set it.
        if (TextUtils.isEmpty(HostHolder.hostName)) {
            HostHolder.hostName = host;
        }
    }

    /**
     * Initializes Channel. This init call should happen before reporting events.
     * <p>
     * Calls to report events before initialization will be ignored.
     */
    public static void init(String appToken, String channel) {
        init(appToken, channel, null);
    }

    /**
     * Initializes Channel. This init call should happen before reporting events.
     * <p>
     * Calls to report events before initialization will be ignored.
     */
    public static void init(String appToken, String channel, Map<String, Object> extras) {
        EventReporter reporter = EventReporter.EventReporterHolder.instance;
        // Nothing happens without a host, and an empty appToken or channel also returns silently,
        // with no log.
        if (TextUtils.isEmpty(HostHolder.hostName)) {
            Logger.logWarn("init failed: please call setHost() first!");
        } else if (!TextUtils.isEmpty(appToken) && !TextUtils.isEmpty(channel)) {
            // The init event is queued for this channel at once, whatever the current init status
            // is.
            HashMap<String, String> channelMap = new HashMap<>();
            channelMap.put(channel, appToken);
            EventDispatcher.eventAsync(channelMap, "app", "init", extras);
            // This entry is what lets event() accept the channel name later; a repeat init for the
            // same channel replaces its token.
            reporter.channels.put(channel, appToken);
            int status = reporter.mode;
            if (status == InitStatus.INIT_SUCCESS) {
                Logger.logDebug("AOA sdk has init");
            } else if (status == InitStatus.INIT_PENDING) {
                Logger.logDebug("AOA sdk is init pending");
            } else {
                // INIT_FAILED also reaches this branch, so calling init again retries a failed
                // initialization. Only NOT_INIT wires up lifecycle tracking, so a retry does not
                // add the session listener a second time.
                if (status == InitStatus.NOT_INIT) {
                    ActivityTracker tracker = ActivityTracker.INSTANCE;
                    SessionTracker session = SessionTracker.SessionHolder.instance;
                    tracker.listeners.add(session);
                    tracker.register(ApplicationHolder.getApplication());
                    // The foreground start is recorded only if the app is not in background, so
                    // the first pause duration has a start time.
                    if (TextUtils.isEmpty(session.sessionId)) {
                        session.sessionId = UUID.randomUUID().toString();
                        if (!tracker.inBackground) {
                            session.foregroundStartedAt = System.currentTimeMillis();
                        }
                    }
                }
                // Set to pending before the async call so repeated init calls take the pending
                // branch instead of starting another initialization. The callback carries the
                // reporter so the outcome can update this mode.
                reporter.mode = InitStatus.INIT_PENDING;
                EventDispatcher.initAsync(appToken, channel, extras, new ChannelInitCallback(reporter));
            }
        }
    }

    public static boolean isDebug() {
        return isDebug || Logger.spinLogEnabled;
    }

    public static void setDebug(boolean isDebug) {
        AOA.isDebug = isDebug;
    }

    /**
     * Sends an event.
     */
    public static void event(String channelName, String category, String action) {
        event(channelName, category, action, null);
    }

    /**
     * Sends an event.
     *
     * @param channelName channel name
     * @param category    event category
     * @param action      action
     * @param data        extend data
     */
    public static void event(String channelName, String category, String action, Map<String, Object> data) {
        EventReporter reporter = EventReporter.EventReporterHolder.instance;
        // Events for a channel that never went through init are dropped with a warning. Only
        // channelName and action must be non-empty; category may be empty or null.
        if (!TextUtils.isEmpty(channelName) && !TextUtils.isEmpty(action)
                && !reporter.channels.isEmpty() && reporter.channels.containsKey(channelName)) {
            String appToken = reporter.channels.get(channelName);
            HashMap<String, String> channelMap = new HashMap<>();
            channelMap.put(channelName, appToken);
            EventDispatcher.eventAsync(channelMap, category, action, data);
        } else {
            Logger.logWarn("Channels not contains channel: " + channelName);
        }
    }
}
