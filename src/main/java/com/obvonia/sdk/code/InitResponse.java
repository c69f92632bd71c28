package com.obvonia.sdk.code;

/**
 * The init answer's debug flag ("d") and session idle time in seconds ("session.idle").
 */
public final class InitResponse {
    /**
     * A key missing from the answer leaves its field 0, as PartsTest shows for {}.
     */
    public int debug;
    public int idle;

    public InitResponse() {
    }
}
