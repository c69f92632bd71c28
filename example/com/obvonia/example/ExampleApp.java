package com.obvonia.example;

import android.app.Activity;
import android.os.Bundle;

import com.obvonia.sdk.AOA;
import com.obvonia.sdk.code.TaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * An app's activity calling the SDK, run under Robolectric as its host against the collector
 * that -Daoa.host names.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Host first: AOATest shows an init made while no host is set is refused, and only the
            // first host set is kept.
            AOA.setHost(System.getProperty("aoa.host"));
            Map<String, Object> extras = new HashMap<>();
            extras.put("campaign", "spring");
            AOA.init("demo-token", "demo", extras);

            Map<String, Object> data = new HashMap<>();
            data.put("level", 3);
            AOA.event("demo", "game", "level_up", data);
            AOA.event("demo", "game", "start");
            // Never initialized: dropped with a warning.
            AOA.event("other", "game", "start");
        }
    }

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // The SDK sends from its own pool, so wait for it before leaving the activity or ending
        // the run.
        waitForSdk();
        // To the background and back: "pause" with dur, then "resume".
        controller.pause().stop();
        controller.restart().resume();
        waitForSdk();
    }

    /**
     * Waits until the SDK's background work is done.
     */
    private static void waitForSdk() throws InterruptedException {
        ScheduledThreadPoolExecutor executor = TaskExecutor.getInstance().executor;
        // Sleeping before the first check lets just-submitted work show up. Delayed tasks in the
        // queue also keep this waiting.
        do {
            Thread.sleep(500);
        } while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
    }
}
