/*
 * Carries the EventReporter whose mode InitFailureMarker sets when initialization fails.
 */
package com.obvonia.sdk.code;

public final class ChannelInitCallback implements EventReporter.ReportListener {

    public final EventReporter reporter;

    public ChannelInitCallback(EventReporter reporter) {
        this.reporter = reporter;
    }

}
