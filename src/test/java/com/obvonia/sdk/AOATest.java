/*
 * Drives the SDK through its public calls and its shared singletons, in name order, against a
 * local collector started once for the class. Each request the collector receives is added to
 * lines as "path json", and take() finds and removes a matching line, so assertions check what the
 * SDK actually sent, in any order. Because init, events and OAID work run on the SDK's
 * TaskExecutor pool, idle() and awaitMode() poll that pool and reporter.mode before asserting.
 * Later tests rely on earlier ones: a sets the host, b initializes the channel that d, f and i
 * use.
 */
package com.obvonia.sdk;

import android.app.Activity;
import android.content.res.Configuration;

import com.obvonia.sdk.code.ActivityTracker;
import com.obvonia.sdk.code.AdvertisingIdFetcher;
import com.obvonia.sdk.code.AoaReporter;
import com.obvonia.sdk.code.ChannelInitCallback;
import com.obvonia.sdk.code.EventReporter;
import com.obvonia.sdk.code.HostHolder;
import com.obvonia.sdk.code.Logger;
import com.obvonia.sdk.code.OaidHelper;
import com.obvonia.sdk.code.SessionTracker;
import com.obvonia.sdk.code.TaskExecutor;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import collector.AoaCollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's jobs as an app calls them, against the collector stand-in on localhost. The SDK's
 * state is static and lasts across these tests, so they run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AOATest {
    private static final String CHANNEL = "ch";
    private static final String TOKEN = "token";
    /**
     * Collector threads add while the test thread iterates and removes; a copy-on-write list
     * iterates over a snapshot, so take() can remove inside its loop without a
     * ConcurrentModificationException.
     */
    private static final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Set once by startCollector; i points the SDK at another server and restores this value
     * afterwards.
     */
    private static String host;
    /**
     * Both are process-wide singletons, so their state carries from one test to the next even
     * though these fields belong to each test instance.
     */
    private final EventReporter reporter = EventReporter.EventReporterHolder.instance;
    private final SessionTracker session = SessionTracker.SessionHolder.instance;

    @BeforeClass
    public static void startCollector() throws Exception {
        // Port 0 picks a free port; d=1 makes the init answer turn debug on, and idle=45 seconds
        // is what b later reads back as 45000 ms.
        HttpServer collector = AoaCollector.start(0, 1, 45, lines::add);
        host = "http://localhost:" + collector.getAddress().getPort();
    }

    @Test
    public void a_initIsRefusedBeforeHostAndFirstHostWins() {
        // Without a host, init is refused: mode stays 1 and no channel is stored.
        AOA.init(TOKEN, CHANNEL);
        assertEquals(1, reporter.mode);
        assertTrue(reporter.channels.isEmpty());

        AOA.setHost(host);
        // Ignored: hostName keeps the value from the first setHost.
        AOA.setHost("http://localhost:1");
        assertEquals(host, HostHolder.hostName);
    }

    @Test
    public void b_initPostsPayloadAppliesAnswerAndTracksActivities() throws Exception {
        Map<String, Object> extras = new HashMap<>();
        extras.put("campaign", "spring");
        AOA.init(TOKEN, CHANNEL, extras);
        // An activity the app starts once init has returned reaches SessionTracker.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // take() scans the whole list rather than its head, so these activity events can be
        // checked before the init request even though init was posted first.
        take("/aoa/e", "resume");
        activity.pause().stop().destroy();
        take("/aoa/e", "pause");

        // A null eid matches any /aoa/init request.
        JSONObject init = take("/aoa/init", null);
        assertEquals(TOKEN, init.getJSONObject("cnl").getString(CHANNEL));
        assertEquals("spring", init.getJSONObject("data").getString("campaign"));
        // Init is followed by an "init" event on /aoa/e tagged "app".
        assertEquals("app", take("/aoa/e", "init").getString("tag"));
        // The answer is applied in the background: d=1 gives isDebug true, idle 45 gives 45 × 1000
        // = 45000 ms.
        awaitMode(3);
        assertTrue(AOA.isDebug());
        assertEquals(45000, session.sessionTimeoutMs);
        assertEquals(1, ActivityTracker.INSTANCE.listeners.size());
    }

    @Test
    public void c_sessionsPauseResumeAndTimeOut() throws Exception {
        // Robolectric gives each test a new Application; init registered the tracker with the first.
        ActivityTracker.INSTANCE.register(RuntimeEnvironment.getApplication());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The session id of this foreground period, compared with the resumes below.
        String id = take("/aoa/e", "resume").getString("session");
        idle();
        // Clearing after idle() drops leftovers from setup so they can't satisfy a later take().
        lines.clear();

        activity.pause().stop();
        // A pause reports how long the activity was in the foreground, here bounded to under a
        // minute.
        long dur = take("/aoa/e", "pause").getJSONObject("data").getLong("dur");
        assertTrue(dur >= 0 && dur < 60000);
        activity.restart().resume();
        // A resume within the timeout keeps the same session.
        assertEquals(id, take("/aoa/e", "resume").getString("session"));

        activity.pause().stop();
        take("/aoa/e", "pause");
        // Moving pausedAt back by the timeout plus 1 ms (45001 ms here) makes the next resume see
        // a gap longer than the timeout, so a new session id is issued.
        session.pausedAt -= session.sessionTimeoutMs + 1;
        activity.restart().resume();
        assertNotEquals(id, take("/aoa/e", "resume").getString("session"));

        // A configuration change is neither background nor foreground.
        idle();
        lines.clear();
        Configuration landscape = new Configuration(activity.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.configurationChange(landscape);
        idle();
        // The message shows any request that was sent; rotation recreates the activity but must
        // post no pause or resume.
        assertTrue(lines.toString(), lines.isEmpty());
        activity.pause().stop().destroy();

        // An app closed and opened again comes to the foreground once.
        idle();
        lines.clear();
        Robolectric.buildActivity(Activity.class).setup();
        take("/aoa/e", "resume");
        idle();
        // After the one resume taken above, no second resume may follow.
        assertFalse(lines.toString().contains("\"eid\":\"resume\""));
    }

    @Test
    public void d_eventPostsForInitializedChannelOnly() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("level", 3);
        AOA.event(CHANNEL, "game", "level_up", data);
        JSONObject event = take("/aoa/e", "level_up");
        assertEquals("game", event.getString("tag"));
        assertEquals(3, event.getJSONObject("data").getInt("level"));
        // Events carry the same channel-to-token map as init.
        assertEquals(TOKEN, event.getJSONObject("cnl").getString(CHANNEL));

        // Channel "other" was never initialized, so this event is dropped.
        AOA.event("other", "game", "dropped");
        // An empty eid is dropped as well.
        AOA.event(CHANNEL, "game", "");
        idle();
        // After idle() every queued send has run, so neither request may appear in any remaining
        // line.
        for (String line : lines) {
            assertFalse(line, line.contains("dropped") || line.contains("\"eid\":\"\""));
        }
    }

    @Test
    public void e_debugGatesLogging() {
        // With debug off, logWarn writes nothing under the "AOA" tag; turning it on again lets
        // "loud" through.
        AOA.setDebug(false);
        Logger.logWarn("quiet");
        AOA.setDebug(true);
        Logger.logWarn("loud");
        String logged = ShadowLog.getLogsForTag("AOA").toString();
        assertFalse(logged.contains("quiet"));
        assertTrue(logged.contains("loud"));
    }

    @Test
    public void f_payloadKeepsUidAndFirstOpenTime() throws Exception {
        Map<String, String> channel = new HashMap<>();
        channel.put(CHANNEL, TOKEN);
        JSONObject first = AoaReporter.buildPayload(channel);
        JSONObject second = AoaReporter.buildPayload(channel);
        assertFalse(first.getString("uid").isEmpty());
        // Two payloads built one after the other share uid and flt, so both are kept, not made
        // anew per call.
        assertEquals(first.getString("uid"), second.getString("uid"));
        assertEquals(first.getLong("flt"), second.getLong("flt"));
        assertEquals(session.sessionId, first.getString("session"));
        assertEquals(TOKEN, first.getJSONObject("cnl").getString(CHANNEL));
        // gaid comes from the AdvertisingIdClient on the test class path, which returns a random
        // UUID.
        assertFalse(first.getString("gaid").isEmpty());
        assertEquals(0, first.getInt("jb"));
    }

    @Test
    public void g_advertisingIdIsFetchedOnceAndCached() {
        // Clearing the cache forces the first prepare to fetch; the asserts read ids right after
        // prepare returns, so the callback has run by then.
        AdvertisingIdFetcher.sAdInfo = null;
        String[] ids = new String[2];
        AdvertisingIdFetcher.prepare(RuntimeEnvironment.getApplication(), adId -> ids[0] = adId);
        AdvertisingIdFetcher.AdInfo cached = AdvertisingIdFetcher.sAdInfo;
        AdvertisingIdFetcher.prepare(RuntimeEnvironment.getApplication(), adId -> ids[1] = adId);
        assertFalse(ids[0].isEmpty());
        assertEquals(ids[0], ids[1]);
        // The second prepare reuses the cached AdInfo object rather than fetching again.
        assertSame(cached, AdvertisingIdFetcher.sAdInfo);
    }

    @Test
    public void h_oaidReleasesWaitingCallbacksOnce() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // State 1 starts a fresh attempt; MdidSdkHelper.InitSdk answers with its no-certificate
        // code, after which oaid stays "", initState ends at 4 and the callback runs once.
        OaidHelper.initState = 1;
        OaidHelper.getOaid(RuntimeEnvironment.getApplication(), runs::incrementAndGet);
        idle();
        // The MSA SDK is asked first; without a certificate it gives no OAID.
        assertTrue(ShadowLog.getLogsForTag("AOA OaidHelper").toString().contains("cert not init"));
        assertEquals("", OaidHelper.oaid);
        assertEquals(4, OaidHelper.initState);
        assertEquals(1, runs.get());

        // In state 2 getOaid holds callbacks instead of running them: both wait until
        // notifyCallbacks releases them (runs 1 → 3), and a call made afterwards runs without
        // another notify (3 → 4).
        OaidHelper.initState = 2;
        OaidHelper.getOaid(RuntimeEnvironment.getApplication(), runs::incrementAndGet);
        OaidHelper.getOaid(RuntimeEnvironment.getApplication(), runs::incrementAndGet);
        idle();
        assertEquals(1, runs.get());
        OaidHelper.notifyCallbacks();
        idle();
        assertEquals(3, runs.get());
        OaidHelper.getOaid(RuntimeEnvironment.getApplication(), runs::incrementAndGet);
        idle();
        assertEquals(4, runs.get());
    }

    @Test
    public void i_initAnswersAndRetryAfterFailure() throws Exception {
        // A one-element array lets the handler read whichever answer the loop below puts in it.
        byte[][] answer = new byte[1][];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // With HttpServer a length of -1 means no body, whereas 0 would mean chunked.
            exchange.sendResponseHeaders(200, answer[0].length == 0 ? -1 : answer[0].length);
            exchange.getResponseBody().write(answer[0]);
            exchange.close();
        });
        server.start();
        HostHolder.hostName = "http://localhost:" + server.getAddress().getPort();
        // sendInit is called directly on this thread, so its effect on reporter.mode can be
        // asserted right after it returns.
        ChannelInitCallback callback = new ChannelInitCallback(reporter);
        try {
            // An uncompressed answer with d=0 turns debug off, and idle 0 leaves the 45000 ms
            // timeout from b in place.
            answer[0] = "{\"d\":0,\"session\":{\"idle\":0}}".getBytes();
            AoaReporter.sendInit(CHANNEL, TOKEN, null, callback);
            assertEquals(3, reporter.mode);
            assertFalse(AOA.isDebug());
            assertEquals(45000, session.sessionTimeoutMs);

            for (String bad : new String[]{"", "oops"}) {
                // Mode is reset to 2 before each case so the 4 asserted below comes from this
                // call.
                reporter.mode = 2;
                answer[0] = bad.getBytes();
                AoaReporter.sendInit(CHANNEL, TOKEN, null, callback);
                assertEquals(bad, 4, reporter.mode);
            }

            // With the server stopped the connection fails, which also sets mode 4.
            server.stop(0);
            reporter.mode = 2;
            AoaReporter.sendInit(CHANNEL, TOKEN, null, callback);
            assertEquals(4, reporter.mode);
        } finally {
            server.stop(0);
            // Restores the collector so later requests reach it.
            HostHolder.hostName = host;
        }

        // After the failures a new init reaches mode 3 again and still leaves a single activity
        // listener.
        AOA.init(TOKEN, CHANNEL);
        awaitMode(3);
        assertEquals(1, ActivityTracker.INSTANCE.listeners.size());
    }

    /**
     * Takes the first request to path whose eid is eid (any, when null), waiting up to 20 s.
     */
    private static JSONObject take(String path, String eid) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (String line : lines) {
                // The trailing space keeps "/aoa/e" from matching longer paths; eid is matched as
                // text inside the raw JSON.
                if (line.startsWith(path + " ") && (eid == null || line.contains("\"eid\":\"" + eid + "\""))) {
                    // Removing the line means each request is consumed once, so repeated takes of
                    // the same eid see successive requests.
                    lines.remove(line);
                    return new JSONObject(line.substring(path.length() + 1));
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no request " + path + " " + eid);
    }

    private void awaitMode(int mode) throws InterruptedException {
        // Polls for up to 20 s, then asserts so a timeout reports the last mode seen.
        for (int i = 0; i < 200 && reporter.mode != mode; i++) {
            Thread.sleep(100);
        }
        assertEquals(mode, reporter.mode);
    }

    private static void idle() throws InterruptedException {
        // Sleeps at least once, then waits until no task is running or queued; a task scheduled
        // with a delay sits in the queue and keeps this waiting.
        ScheduledThreadPoolExecutor executor = TaskExecutor.getInstance().executor;
        do {
            Thread.sleep(200);
        } while (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
    }
}
