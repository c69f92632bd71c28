/*
 * Calls the gzip decoder, the header flattener, the init answer parser, the executor's thread pool
 * and InitStatus directly with hand-made inputs and checks each result, including the null, empty
 * and malformed cases.
 */
package com.obvonia.sdk.code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The parts the init answer, the HTTP client and the background work rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void gzipDecompressor() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write("{\"d\":1}".getBytes());
        }
        byte[] gzipped = out.toByteArray();
        assertEquals("{\"d\":1}", new String(GzipDecompressor.decompress(gzipped)));
        assertNull(GzipDecompressor.decompress(null));
        assertNull(GzipDecompressor.decompress(new byte[0]));
        // Input that is not gzip yields an empty array, not null.
        assertArrayEquals(new byte[0], GzipDecompressor.decompress("plain".getBytes()));
        // A truncated stream gives what was inflated before the error.
        byte[] truncated = GzipDecompressor.decompress(Arrays.copyOf(gzipped, gzipped.length - 8));
        assertEquals("{\"d\":1}", new String(truncated));
    }

    @Test
    public void headerFlattener() {
        assertNull(HeaderFlattener.flattenHeaders(null));
        // An empty map is treated like null.
        assertNull(HeaderFlattener.flattenHeaders(new HashMap<>()));
        Map<String, List<String>> headers = new HashMap<>();
        // The null key holds the status line; it and the null value list are both left out, which
        // leaves 2 entries.
        headers.put(null, List.of("HTTP/1.1 200 OK"));
        headers.put("Set-Cookie", List.of("a", "b", "c"));
        headers.put("Content-Type", List.of("text/plain"));
        headers.put("X-Empty", null);
        Map<String, String> flat = HeaderFlattener.flattenHeaders(headers);
        assertEquals(2, flat.size());
        // Several values for one header are joined with '#'.
        assertEquals("a#b#c", flat.get("Set-Cookie"));
        assertEquals("text/plain", flat.get("Content-Type"));
    }

    @Test
    public void initResponseParser() {
        // Keys other than d and session.idle are ignored.
        InitResponse response = InitResponseParser.parseInitResponse("{\"d\":1,\"session\":{\"idle\":30,\"quiet\":5}}");
        assertEquals(1, response.debug);
        assertEquals(30, response.idle);
        // Missing keys leave both fields at 0.
        response = InitResponseParser.parseInitResponse("{}");
        assertEquals(0, response.debug);
        assertEquals(0, response.idle);
        // Text that is not JSON, including the empty string, gives null.
        assertNull(InitResponseParser.parseInitResponse("oops"));
        assertNull(InitResponseParser.parseInitResponse(""));
    }

    @Test
    public void taskExecutorLetsIdleThreadsEnd() throws Exception {
        // A pool dropped by its soft reference must not keep its threads.
        ScheduledThreadPoolExecutor executor = new TaskExecutor().executor;
        // With a 1 ms keep-alive, the pool size falling to 0 within 500 ms shows that idle threads
        // end.
        executor.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
        executor.submit(() -> { }).get();
        Thread.sleep(500);
        assertEquals(0, executor.getPoolSize());
    }

    @Test
    public void initStatusDescribe() {
        assertEquals("INIT_PENDING", InitStatus.describe(InitStatus.INIT_PENDING));
        // A code with no name is described as "null".
        assertEquals("null", InitStatus.describe(0));
    }
}
