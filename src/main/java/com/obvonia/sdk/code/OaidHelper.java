/*
 * Fetches the device OAID and tells waiting callbacks on TaskExecutor's executor when the fetch
 * ends. getOaid runs a state machine held in initState. The first call uses the MSA SDK through
 * initSdk when its InfoCode class is present, and the Huawei advertising-id client otherwise;
 * later calls either queue or run at once. The initSdk listener, its immediate failure codes and
 * the delayed OaidTimeoutTask all end in notifyCallbacks. That method decides success from whether
 * oaid is empty, then runs the queue and clears it. Callbacks get no argument and read the static
 * oaid field.
 */
package com.obvonia.sdk.code;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OAID 获取工具类
 */
public final class OaidHelper {

    /**
     * Empty means no OAID was obtained; notifyCallbacks maps empty to INIT_FAILED.
     */
    public static String oaid = "";

    /**
     * Moves from NOT_INIT to INIT_PENDING when the first fetch starts, then to INIT_SUCCESS or
     * INIT_FAILED in notifyCallbacks.
     */
    public static int initState = InitStatus.NOT_INIT;

    /**
     * Pending callbacks wait here while INIT_PENDING. Copy-on-write lets getOaid add entries while
     * notifyCallbacks iterates on the executor.
     */
    public static CopyOnWriteArrayList<OaidCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Set by the first listener result of each initSdk run, so a later result or the timeout does
     * not notify again.
     */
    public static final AtomicBoolean callbackFired = new AtomicBoolean(false);

    public interface OaidCallback {
        void onResult();
    }

    /**
     * 获取 OAID
     *
     * @param context  上下文
     * @param callback 回调
     */
    public static synchronized void getOaid(Context context, OaidCallback callback) {
        // The first call starts the fetch, calls while pending queue up, and later calls run the
        // callback at once with the cached result.
        Logger.logDebug("AOA OaidHelper, getOaid mInitState: " + InitStatus.describe(initState));
        switch (initState) {
            // getOaid and notifyCallbacks hold the class lock, so only one call starts a fetch.
            case InitStatus.NOT_INIT -> {
                try {
                    if (callback != null) {
                        callbacks.add(callback);
                    }
                    initState = InitStatus.INIT_PENDING;

                    boolean infocodeSupported = false;
                    // The MSA SDK is detected by loading its class by name; a Throwable means it
                    // is absent and the Huawei path is tried instead.
                    try {
                        Class.forName("com.bun.miitmdid.core.InfoCode");
                        infocodeSupported = true;
                    } catch (Throwable e) {
                        Log.w("AOA OaidHelper", "com.bun.miitmdid.core.InfoCode Not Found error: " + e.getMessage());
                    }
                    if (infocodeSupported) {
                        initSdk(context);
                    } else {
                        boolean huaweiSupported = false;
                        try {
                            Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient");
                            huaweiSupported = true;
                        } catch (Throwable ignored) {
                        }
                        // The Huawei lookup runs synchronously under the class lock. A null
                        // context leaves oaid empty, which notifyCallbacks reports as INIT_FAILED.
                        // If neither SDK is present, oaid keeps its current value.
                        if (huaweiSupported) {
                            oaid = context == null
                                    ? ""
                                    : AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                        }
                        notifyCallbacks();
                    }
                } catch (Throwable throwable) {
                    // Any Throwable from either path still notifies, so queued callbacks are not
                    // left waiting in INIT_PENDING. One example is a null context reaching initSdk
                    // while the certificate is not yet loaded.
                    notifyCallbacks();
                }
            }
            case InitStatus.INIT_PENDING -> {
                Logger.logDebug("AOA OaidHelper, getOaid pending");
                if (callback != null) {
                    callbacks.add(callback);
                }
            }
            // Any other state, including INIT_SUCCESS and INIT_FAILED, runs this callback on the
            // executor with the cached oaid instead of queueing it.
            default -> runCallbackAsync(callback);
        }
    }

    public static void runCallbackAsync(OaidCallback callback) {
        if (callback == null) {
            return;
        }
        TaskExecutor.getInstance().executor.execute(() -> {
            callback.onResult();
        });
    }

    /**
     * Becomes true only when InitCert accepts the certificate, so later initSdk calls read the
     * asset again only after a failed load.
     */
    public static boolean certLoaded = false;

    public static void initSdk(Context context) {
        // Cleared before InitSdk, so the first listener result of this run is the one that
        // notifies.
        callbackFired.set(false);

        try {
            System.loadLibrary("msaoaidsec");
        } catch (Throwable t) {
            Logger.logWarn("AOA OaidHelper OaidHelper get Oaid error: " + t.getMessage());
        }

        if (MdidSdkHelper.SDK_VERSION_CODE != 20220815) {
            Log.w("AOA OaidHelper", "SDK version not match: " + MdidSdkHelper.SDK_VERSION_CODE);
        }

        if (!certLoaded) {
            // The certificate is read from an asset named after the package plus ".cert.pem", line
            // by line with newlines restored. If the read fails, InitCert gets an empty string.
            String cert = context.getPackageName() + ".cert.pem";
            String pemContent;
            try {
                InputStream is = context.getAssets().open(cert);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                pemContent = sb.toString();
            } catch (IOException e) {
                Log.e("AOA OaidHelper", "loadPemFromAssetFile failed");
                pemContent = "";
            }

            certLoaded = MdidSdkHelper.InitCert(context, pemContent);
            if (!certLoaded) {
                Log.w("AOA OaidHelper", "getDeviceIds: cert init failed");
            }
        }

        IIdentifierListener listener = idSupplier -> {
            if (idSupplier != null) {
                oaid = idSupplier.getOAID();
            }
            // Checking and setting the flag is one atomic step, so only the first result notifies.
            if (!callbackFired.compareAndSet(false, true)) {
                return;
            }
            notifyCallbacks();
        };
        int result = MdidSdkHelper.InitSdk(context, true, listener);

        // Each immediate failure code calls the listener with null, so callbacks fire with an
        // empty OAID and INIT_FAILED.
        if (result == 1008616) {
            Log.w("AOA OaidHelper", "cert not init or check not pass");
            listener.onSupport(null);
        } else if (result == 1008612) {
            Log.w("AOA OaidHelper", "device not supported");
            listener.onSupport(null);
        } else if (result == 1008613) {
            Log.w("AOA OaidHelper", "failed to load config file");
            listener.onSupport(null);
        } else if (result == 1008611) {
            Log.w("AOA OaidHelper", "manufacturer not supported");
            listener.onSupport(null);
        } else if (result == 1008615) {
            Log.w("AOA OaidHelper", "sdk call error");
            listener.onSupport(null);
        } else if (result == 1008614) {
            Log.i("AOA OaidHelper", "result delay (async)");

            // For a deferred result, a task runs one second later. If nothing has notified by
            // then, it reports null, which ends the wait with whatever oaid currently holds.
            TaskExecutor.getInstance().executor.schedule(
                    new OaidTimeoutTask(listener),
                    1,
                    TimeUnit.SECONDS);
        } else if (result == 1008610) {
            // Nothing is done here, so notification depends entirely on the listener being
            // invoked.
            Log.i("AOA OaidHelper", "result ok (sync)");
        } else {
            Log.w("AOA OaidHelper", "getDeviceIds: unknown code: " + result);
            listener.onSupport(null);
        }
    }

    /**
     * Synchronized on the class like getOaid, so the state change cannot interleave with a getOaid
     * call that is deciding whether to queue.
     */
    public static synchronized void notifyCallbacks() {
        if (TextUtils.isEmpty(oaid)) {
            initState = InitStatus.INIT_FAILED;
        } else {
            initState = InitStatus.INIT_SUCCESS;
        }

        // Callbacks run on the executor, never on the thread that reported the result.
        TaskExecutor.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                for (OaidCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onResult();
                    }
                }
                // The list is cleared only after iterating. Callbacks are added only while
                // INIT_PENDING, under the lock that ends it, so none arrives during the loop.
                callbacks.clear();
            }
        });
    }

    /**
     * Holds the same listener that initSdk registered, so a timeout also passes through that
     * listener's compareAndSet guard.
     */
    public static final class OaidTimeoutTask implements Runnable {

        public IIdentifierListener listener;

        public OaidTimeoutTask(IIdentifierListener listener) {
            this.listener = listener;
        }

        @Override
        public final void run() {
            Log.w("AOA OaidHelper", "get oaid result delay timeout");
            // The callbackFired check skips the timeout when a result has already notified. If
            // both race, the listener's own compareAndSet still blocks the duplicate.
            if (listener != null && !callbackFired.get()) {
                listener.onSupport(null);
            }
        }
    }
}
