package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Stand-in for the MSA OAID SDK, which no package registry serves. The SDK only answers an app
 * whose certificate the alliance issued; this stand-in cannot check one, so it accepts none and
 * answers every init as the SDK does without a certificate.
 */
public class MdidSdkHelper {
    public static final int SDK_VERSION_CODE = 20220815;

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        // 1008616: certificate not initialized or not accepted.
        return 1008616;
    }
}
