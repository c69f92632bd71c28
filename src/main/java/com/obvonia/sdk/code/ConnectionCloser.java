/*
 * Disconnects an HttpURLConnection without letting failures escape: a null connection is ignored,
 * and any exception from disconnect is only logged.
 */
package com.obvonia.sdk.code;

import java.net.HttpURLConnection;

public final class ConnectionCloser {

    /**
     * 断开连接
     *
     * @param connection HttpURLConnection
     */
    public static void disconnect(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }

        try {
            connection.disconnect();
        } catch (Exception exception) {
            Logger.logStackTrace(exception);
        }
    }
}
