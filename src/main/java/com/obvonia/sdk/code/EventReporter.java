/*
 * Keeps one shared reporter that forwards named events with their properties to EventDispatcher,
 * passing the registered channel map and the fixed source "app". Events with an empty name, or
 * sent while no channel is registered, are dropped before dispatch.
 */
package com.obvonia.sdk.code;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AOA SDK 事件上报
 */
public final class EventReporter {

    public final ConcurrentHashMap<String, String> channels;

    public int mode = InitStatus.NOT_INIT;

    public EventReporter() {
        channels = new ConcurrentHashMap<>();
    }

    public final void report(String name, Map<String, Object> props) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // Events are dropped unless at least one channel is registered.
        if (channels.isEmpty()) {
            return;
        }
        EventDispatcher.eventAsync(channels, "app", name, props);
    }

    public interface ReportListener {
    }

    public static final class EventReporterHolder {

        /**
         * Created the first time the holder class is touched, so JVM class initialization builds
         * it exactly once.
         */
        public static final EventReporter instance = new EventReporter();
    }
}
