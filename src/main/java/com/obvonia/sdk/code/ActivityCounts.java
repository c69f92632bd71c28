package com.obvonia.sdk.code;

/**
 * Plain pair of counters with no behaviour.
 */
public final class ActivityCounts {
    public int first;
    public int second;

    public ActivityCounts() {
    }
}
