/*
 * Holds the server host set through AOA.setHost; it stays empty until then, which makes AOA.init
 * refuse to run.
 */
package com.obvonia.sdk.code;

public final class HostHolder {
    public static String hostName = "";
}
