package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Huawei's advertising id client, which no reachable package registry serves: the
 * device's OAID is a random id made once and kept for the process.
 */
public class AdvertisingIdClient {
    private static final String OAID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return OAID;
        }
    }
}
