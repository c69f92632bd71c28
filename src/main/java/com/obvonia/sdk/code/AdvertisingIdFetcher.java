/*
 * Obtains the device advertising id once per process and hands it to callers through a callback.
 * prepare first returns the cached AdInfo. Otherwise it tries a direct binder call to the Google
 * Play services advertising-id service, then falls back to the Play services AdvertisingIdClient
 * found by reflection. The first non-null AdInfo is cached in sAdInfo and reused by later calls.
 * The binder path blocks for up to three seconds and is skipped on the main thread.
 */
package com.obvonia.sdk.code;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import com.obvonia.sdk.AOA;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AdvertisingIdFetcher {
    /**
     * Written only inside prepare under the class lock; once set, prepare answers from it without
     * any lookup.
     */
    public static AdInfo sAdInfo = null;

    /**
     * Synchronized on the class, so concurrent callers wait, and the callback runs while the lock
     * is held. A non-null callback is invoked once, with an empty string if both lookups fail.
     */
    public static synchronized void prepare(Context context, AdIdCallback callback) {
        Logger.logDebug("AdvertisingIdClient prepare: sAdInfo: " + sAdInfo);
        if (sAdInfo != null) {
            if (callback != null) {
                callback.onResult(sAdInfo.advertisingId);
            }
            return;
        }
        Logger.logDebug("AdvertisingIdClient getAdvertisingIdInfo");
        sAdInfo = getAdvertisingIdInfo(context);
        if (sAdInfo != null) {
            if (callback != null) {
                callback.onResult(sAdInfo.advertisingId);
            }
            return;
        }
        // Any failure of the reflection fallback, such as the Play services class being absent, is
        // logged in debug mode and leaves sAdInfo null, so the next prepare tries again.
        try {
            Logger.logDebug("AdvertisingIdClient getAdvertisingInfo");
            sAdInfo = fetchAdvertisingInfo(context);
        } catch (Exception e) {
            if (AOA.isDebug()) {
                Log.w(Logger.tag, Log.getStackTraceString(e));
            }
        }
        if (callback != null) {
            String adId = "";
            if (sAdInfo != null) {
                adId = sAdInfo.advertisingId;
            }
            callback.onResult(adId);
        }
    }


    /**
     * Throws when the class or a method is missing or the call fails. invoke receives the Class
     * object as its receiver, which Java ignores for a static method.
     */
    public static AdInfo fetchAdvertisingInfo(Context context) throws Exception {
        Class<?> advertisingIdClientClazz;
        Method getAdvertisingIdInfo;
        Object advertisingIdInfo;
        Method getId;
        Method isAdTrackingEnabled;
        advertisingIdClientClazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        getAdvertisingIdInfo = advertisingIdClientClazz.getMethod("getAdvertisingIdInfo", Context.class);
        advertisingIdInfo = getAdvertisingIdInfo.invoke(advertisingIdClientClazz, context);
        getId = advertisingIdInfo.getClass().getMethod("getId");
        isAdTrackingEnabled = advertisingIdInfo.getClass().getMethod("isLimitAdTrackingEnabled");
        String adId = getId.invoke(advertisingIdInfo).toString();
        isAdTrackingEnabled.invoke(advertisingIdInfo);
        return new AdInfo(adId);
    }

    private static AdInfo getAdvertisingIdInfo(Context context) {
        // Returns null on the main thread because awaitBinder can block for three seconds.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (AOA.isDebug()) {
                Log.i(Logger.tag, "getAdvertisingIdInfo Cannot be called from the main thread");
            }
            return null;
        } else {
            AdServiceConnection serviceConnection = null;
            String adId = null;
            try {
                serviceConnection = new AdServiceConnection();
                Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");
                if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    // This is null after the three-second timeout; transact on it then throws
                    // NullPointerException, which is caught below, and the method returns null.
                    IBinder adBinder = serviceConnection.awaitBinder();
                    // The Parcels are recycled in finally blocks so they go back to the pool even
                    // when transact or readException throws.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();

                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        adBinder.transact(1, data, reply, 0);
                        // readException rethrows any exception the service reported, before the
                        // reply payload is read.
                        reply.readException();
                        adId = reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    Parcel data2 = Parcel.obtain();
                    Parcel reply2 = Parcel.obtain();

                    try {
                        data2.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data2.writeInt(1);
                        adBinder.transact(2, data2, reply2, 0);
                        reply2.readException();
                        reply2.readInt();
                    } finally {
                        reply2.recycle();
                        data2.recycle();
                    }

                    // The string read from the first reply becomes the id; it may be null if the
                    // reply carries none.
                    return new AdInfo(adId);
                }
            } catch (Exception e) {
                Logger.logError("AdvertisingIdClient, get GAID error: " + e.getMessage());
            } finally {
                // Unbinds in every outcome once a connection object exists.
                if (serviceConnection != null) {
                    context.unbindService(serviceConnection);
                }
            }
            return null;
        }
    }

    public static final class AdInfo {
        public final String advertisingId;

        public AdInfo(String adId) {
            this.advertisingId = adId;
        }

    }

    public interface AdIdCallback {
        void onResult(String adId);
    }

    /**
     * One-shot handoff of the binder from the service callback to the waiting caller; the queue
     * holds at most one binder.
     */
    public final static class AdServiceConnection implements ServiceConnection {
        public boolean awaited = false;
        public final LinkedBlockingQueue<IBinder> binderQueue;

        public AdServiceConnection() {
            binderQueue = new LinkedBlockingQueue<>(1);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // With capacity one, put blocks if a binder is already queued.
                binderQueue.put(service);
            } catch (Throwable e) {
                Logger.logError(e.getMessage());
            }

        }

        public void onServiceDisconnected(ComponentName name) {
        }

        /**
         * Usable once per connection; a second call throws IllegalStateException. Returns null if
         * no binder arrives within 3000 ms.
         */
        public IBinder awaitBinder() throws InterruptedException {
            if (awaited) {
                throw new IllegalStateException();
            } else {
                awaited = true;
                return binderQueue.poll(3000L, TimeUnit.MILLISECONDS);
            }
        }
    }

}
