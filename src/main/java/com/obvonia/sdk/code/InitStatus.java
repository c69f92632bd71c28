/*
 * Integer states of SDK initialization, stored in EventReporter.mode and branched on by AOA.init.
 */
package com.obvonia.sdk.code;

public final class InitStatus {
    public static final int NOT_INIT = 1;
    public static final int INIT_PENDING = 2;
    public static final int INIT_SUCCESS = 3;
    public static final int INIT_FAILED = 4;

    public static String describe(int status) {
        if (status == NOT_INIT) {
            return "NOT_INIT";
        } else if (status == INIT_PENDING) {
            return "INIT_PENDING";
        } else if (status == INIT_SUCCESS) {
            return "INIT_SUCCESS";
        } else if (status == INIT_FAILED) {
            return "INIT_FAILED";
        }
        // Any other value yields the literal text "null"; describe(0), for example, returns it.
        return "null";
    }
}
