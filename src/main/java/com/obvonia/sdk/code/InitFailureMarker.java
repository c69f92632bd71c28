/*
 * Marks initialization as failed on the reporter held by an init callback.
 */
package com.obvonia.sdk.code;

public final class InitFailureMarker {

    public static void markInitFailed(final EventReporter.ReportListener listener) {
        // A null listener is ignored; any non-null listener must be a ChannelInitCallback, or the
        // cast throws ClassCastException.
        if (listener != null) {
            ((ChannelInitCallback) listener).reporter.mode = InitStatus.INIT_FAILED;
        }
    }

}
