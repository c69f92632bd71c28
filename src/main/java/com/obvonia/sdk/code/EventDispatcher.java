/*
 * Moves SDK init and event reporting onto the shared TaskExecutor pool. Each task runs
 * AdvertisingIdFetcher.prepare first, then OaidHelper.getOaid, and issues the AoaReporter call
 * from inside the innermost callback. As a result, each report comes after both identifier
 * lookups.
 */
package com.obvonia.sdk.code;

import android.app.Application;

import java.util.Map;

public final class EventDispatcher {


    /**
     * init sdk
     *
     * @param appToken  AppToken
     * @param channel   Channel
     * @param extraData extend data
     * @param listener  init call back
     */
    public static void initAsync(final String appToken, final String channel, Map<String, Object> extraData, final EventReporter.ReportListener listener) {
        TaskExecutor taskExecutor = TaskExecutor.getInstance();

        // initAfterAdId takes channel before token, the reverse of initAsync's parameter order.
        taskExecutor.executor.execute(() -> initAfterAdId(channel, appToken, extraData, listener));
    }

    public static void initAfterAdId(String channel, String token, Map<String, Object> extraData, EventReporter.ReportListener listener) {
        Application application = ApplicationHolder.getApplication();
        // prepare runs this callback while holding AdvertisingIdFetcher's class lock, so the chain
        // starts inside that lock.
        AdvertisingIdFetcher.prepare(application, (adId) -> {
            OaidHelper.getOaid(application, () -> {
                AoaReporter.initSdk(channel, token, extraData, listener);
            });
        });
    }
    
    /**
     * Queues one event for a single-entry channel-to-token map and returns at once; the event is
     * sent after the identifier lookups.
     */
    public static void eventAsync(Map<String, String> channel, String category, String action, Map<String, Object> data) {
        TaskExecutor taskExecutor = TaskExecutor.getInstance();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Application application = ApplicationHolder.getApplication();
                AdvertisingIdFetcher.prepare(application, (adId) -> {
                    OaidHelper.getOaid(application, () -> {
                        AoaReporter.trackEvent(channel, category, action, data);
                    });
                });

            }
        };
        taskExecutor.executor.execute(runnable);
    }

}
