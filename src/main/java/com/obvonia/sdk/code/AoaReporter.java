/*
 * Builds device and app telemetry and posts it, gzip-compressed, to the host held in
 * HostHolder.hostName. trackEvent and initSdk only check that a host is set, then queue sendEvent
 * or sendInit on the shared TaskExecutor. Both senders start from buildPayload, add optional
 * custom data under "data", compress the UTF-8 JSON and POST it to "/aoa/e" or "/aoa/init".
 * sendInit also reads the reply, which may itself be gzip, and applies the returned debug flag and
 * session idle timeout. buildPayload saves the first open time and a generated uid in
 * PreferenceStore on first use, so later payloads carry the same values.
 */
package com.obvonia.sdk.code;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.os.ConfigurationCompat;

import com.obvonia.sdk.AOA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

// AOA SDK 网络上报
public final class AoaReporter {

    /**
     * 上报事件
     * @param channel 渠道参数
     * @param tag AOA 事件分类标签
     * @param eid 事件id，name
     * @param data 自定义数据
     */
    public static void trackEvent(Map<String, String> channel, String tag, String eid, Map<String, Object> data) {
        // A null or empty host returns before anything is queued, so the event is dropped rather
        // than held until a host is set.
        if (TextUtils.isEmpty(HostHolder.hostName)) {
            Logger.logWarn("upload event failed: please call setHost() first!");
            return;
        }
        // 异步执行上报
        TaskExecutor.getInstance().executor.execute(() -> {
            // Runs on the executor thread, and sendEvent catches its own exceptions, so a network
            // or JSON failure never reaches the caller of trackEvent.
            sendEvent(channel, tag, eid, data);
        });
    }

    /**
     * 初始化 SDK
     * @param channelKey 渠道参数key
     * @param channelValue 渠道参数value
     * @param data 用户数据
     * @param callback 异步回调，用来标志渠道初始化结果
     */
    public static void initSdk(String channelKey, String channelValue, Map<String, Object> data , EventReporter.ReportListener callback) {
        // This early return never calls the callback, unlike every failure path inside sendInit,
        // so a listener gets no init result when the host is missing.
        if (TextUtils.isEmpty(HostHolder.hostName)) {
            Logger.logWarn("init failed: please call setHost() first!");
            return;
        }
        // 异步执行上报
        TaskExecutor.getInstance().executor.execute(() -> {
            sendInit(channelKey, channelValue, data, callback);
        });
    }

    /**
     * Every failure path below ends in InitFailureMarker.markInitFailed(callback), so the callback
     * hears about each outcome exactly once: INIT_SUCCESS on success, INIT_FAILED otherwise.
     */
    public static void sendInit(String channelKey, String channelValue, Map<String, Object> data , EventReporter.ReportListener callback) {
        try {
            Map<String, String> channel = new HashMap<>();
            // This one-entry map ends up as the "cnl" object that buildPayload places at the end
            // of the payload.
            channel.put(channelKey, channelValue);
            // payload
            JSONObject result = buildPayload(channel);

            // data
            if (data != null && !data.isEmpty()){
                // An empty or null map adds no "data" key at all. The custom values are nested, so
                // they cannot overwrite top-level payload fields.
                result.put("data", new JSONObject(data));
            }

            // headers
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // This header matches the body compressed below, so the server has to inflate the body
            // before parsing the JSON.
            headers.put("Content-Encoding", "gzip");

            // body
            String str = result.toString();
            Logger.logDebug("aoa init param: " + str);
            byte[] jsonBytes = str.getBytes(Charset.forName("UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // An IOException here is only logged, not rethrown, so the POST below still goes
                // out with whatever bytes out holds.
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(jsonBytes);
                // close() writes the gzip trailer, so toByteArray() must come after it to get a
                // complete stream.
                gzip.close();
            } catch (IOException e) {
                Logger.logStackTrace(e);
            }
            byte[] gzipBody = out.toByteArray();

            // HTTP POST request
            HttpResponse response = HttpClient.post(HostHolder.hostName + "/aoa/init", headers, gzipBody);

            // 处理 response
            if (response != null && response.body != null) {
                byte[] bytes = response.body;
                int code = response.code;
                boolean isGzipCompressed = false;
                if (bytes.length >= 2) {
                    // Only bytes[1] is masked. A gzip reply starting 0x1F 0x8B gives 0x1F00 | 0x8B
                    // = 0x1F8B. A first byte of 0x80 or above sign-extends to a negative int,
                    // which can never match.
                    int gzipMagic = ((bytes[0] << 8) | (bytes[1] & 0xFF));
                    isGzipCompressed = gzipMagic == 0x1F8B;
                }
                String stringData;
                if (isGzipCompressed) {
                    byte[] decompressBytes = GzipDecompressor.decompress(bytes);
                    // With no charset given, the platform default is used, which is UTF-8 on
                    // Android.
                    stringData = new String(decompressBytes);
                }else {
                    stringData = new String(bytes);
                }
                // A reply body that decodes to an empty string counts as a failure, and the HTTP
                // code is logged with it.
                if (TextUtils.isEmpty(stringData)) {
                    Logger.logWarn("AOA init failed: http response data failed, " + stringData + ", " + code);
                    InitFailureMarker.markInitFailed(callback);
                    return;
                }
                Logger.logDebug("InitResponse: " + stringData);
                // The parser returns null only when the text is not a JSON object. Missing fields
                // read as 0 through optInt, so a body of "{}" succeeds with debug 0 and idle 0.
                InitResponse initResponse = InitResponseParser.parseInitResponse(stringData);
                if (initResponse == null) {
                    Logger.logWarn("AOA init failed: parse data failed, " + stringData);
                    InitFailureMarker.markInitFailed(callback);
                    return;
                }
                // 更新渠道状态
                if (callback != null){
                    ((ChannelInitCallback) callback).reporter.mode = InitStatus.INIT_SUCCESS;
                }
                // 初始化成功设置参数：debug、session超时
                AOA.setDebug(initResponse.debug == 1);
                // The session timeout is changed on the process-wide tracker, so sessions measured
                // after this point use the new value.
                SessionTracker sessionTracker = SessionTracker.SessionHolder.instance;
                // idle is in seconds. For example, idle 30 becomes 30 * 1000 = 30000 ms, and the
                // multiply is done in long.
                long timeout = initResponse.idle * 1000L;
                // A zero or negative idle, including an absent "session" object, keeps the
                // tracker's current timeout.
                if (timeout > 0){
                    sessionTracker.sessionTimeoutMs = timeout;
                }
            }else {
                // Also reached when a response object exists but has no body; its code is
                // appended to the log for that case.
                String message = "AOA init failed: response is null";
                // This branch is also reached when the response exists but its body is null, so
                // the code is only added to the message when there is a response object.
                if (response != null){
                    message += ", " + response.code;
                }
                Logger.logWarn(message);
                InitFailureMarker.markInitFailed(callback);
            }

        } catch (Throwable e) {
            // Catching Throwable also covers Errors, so any failure in building, sending or
            // parsing still leads to a failure report.
            Logger.logStackTrace(e);
            InitFailureMarker.markInitFailed(callback);
        }
    }

    /**
     * Fire-and-forget: the POST's response is ignored, and no result reaches the caller.
     */
    public static void sendEvent(Map<String, String> channel, String tag, String eid, Map<String, Object> data) {
        try {
            // payload
            JSONObject result = buildPayload(channel);

            // tag & eid
            result.put("tag", tag);
            result.put("eid", eid);

            // data
            if (data != null && !data.isEmpty()){
                result.put("data", new JSONObject(data));
            }

            // headers
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Content-Encoding", "gzip");

            // body
            String str = result.toString();
            byte[] jsonBytes = str.getBytes(Charset.forName("UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(jsonBytes);
                gzip.close();
            } catch (IOException e) {
                Logger.logStackTrace(e);
            }
            byte[] gzipBody = out.toByteArray();

            // HTTP POST request
            HttpClient.post(HostHolder.hostName + "/aoa/e", headers, gzipBody);

        } catch (Exception e) {
            // Only Exceptions are caught here. An Error thrown while building or sending passes on
            // to the executor thread.
            Logger.logStackTrace(e);
        }
    }

    /**
     * Shared by both senders, so init and event requests carry the same set of device fields. A
     * NameNotFoundException from the package lookups abandons the whole payload.
     */
    public static JSONObject buildPayload(Map<String, String> channel) throws JSONException, PackageManager.NameNotFoundException {
        Context context = ApplicationHolder.getContext();

        JSONObject result = new JSONObject();
        // 当前时间
        long currentTimeMillis = System.currentTimeMillis();
        // A fresh random rid is made for each request, while uid below stays stable across
        // requests.
        result.put("rid", UUID.randomUUID().toString());
        result.put("ts", currentTimeMillis);
        // firstInstallTime is in milliseconds and is sent in whole seconds.
        result.put("fit", context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).firstInstallTime / 1000);
        // 激活的第一时间
        PreferenceStore preferenceStore = PreferenceStore.PreferenceStoreHolder.instance;
        // The first call ever stores the current time; later calls reuse it. For example, a stored
        // 1700000000123 ms is sent as flt 1700000000.
        long firstOpenTime = preferenceStore.preferences.getLong("FirstOpenTime", 0L);
        if(firstOpenTime == 0L){
            firstOpenTime = System.currentTimeMillis();
            preferenceStore.saveFirstOpenTime(firstOpenTime);
        }
        result.put("flt", firstOpenTime / 1000);
        // Raw offset in minutes, without daylight saving. For example, UTC+8 gives 28800000 /
        // 60000 = 480.
        result.put("zo", TimeZone.getDefault().getRawOffset() / (60 * 1000));
        result.put("tz", TimeZone.getDefault().getID());
        // 当前session
        SessionTracker sessionTracker = SessionTracker.SessionHolder.instance;
        result.put("session", sessionTracker.sessionId);
        // 设备 uid，首次生成后持久化
        String uid;
        // The lock keeps two payloads built at the same time from each generating and saving a
        // different uid.
        synchronized (DeviceInfo.class) {
            uid = preferenceStore.preferences.getString("UUID", "");
            if (TextUtils.isEmpty(uid)) {
                uid = UUID.randomUUID().toString();
                preferenceStore.saveUuid(uid);
            }
        }
        result.put("uid", uid);
        // Google 广告 id
        AdvertisingIdFetcher.AdInfo adIdInfo = AdvertisingIdFetcher.sAdInfo;
        // Sends an empty string until AdvertisingIdFetcher has filled in sAdInfo.
        result.put("gaid", adIdInfo != null ? adIdInfo.advertisingId : "");
        result.put("oaid", OaidHelper.oaid);
        // Facebook attribution id
        String fbid = "";
        Cursor cursor = null;
        try {
            if (DeviceInfo.isFacebookInstalled(context)) {
                // The provider is queried only when the Facebook app is installed. Any failure is
                // logged, and fbid stays "".
                cursor = context.getContentResolver().query(
                        Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                        new String[]{"aid"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    fbid = cursor.getString(cursor.getColumnIndex("aid"));
                }
            }
        } catch (Exception e) {
            Logger.logError("Facebook ID get fail");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // getString can return null for a null column, and this normalizes it to "".
        if (fbid == null) {
            fbid = "";
        }
        result.put("fbid", fbid);
        result.put("lang", Locale.getDefault().getLanguage());
        // 是否 Root：检查 su 文件是否存在且可执行
        String suFilePath1 = "/system/bin/su";
        String suFilePath2 = "/system/xbin/su";
        // jb is 1 when either su path exists and the fourth character of its ls -l line is 's' or
        // 'x'. For example, "-rwsr-xr-x" has 's' at that position.
        int rooted = (new File(suFilePath1).exists() && DeviceInfo.hasSuBinary(suFilePath1))
                || (new File(suFilePath2).exists() && DeviceInfo.hasSuBinary(suFilePath2)) ? 1 : 0;
        result.put("jb", rooted);
        result.put("bundle", context.getPackageName());
        result.put("make", Build.MANUFACTURER);
        result.put("brand", Build.BRAND);
        result.put("model", Build.MODEL);
        result.put("serial", Build.SERIAL);
        result.put("os", 1);
        result.put("osv", Build.VERSION.SDK_INT); //The Android API level
        result.put("appv", context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).versionName);
        result.put("sdkv", "1.0.0");
        // 获取设备的分辨率
        DisplayMetrics displayMetrics = ApplicationHolder.getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels; // 设备宽度（以像素为单位）
        int height = displayMetrics.heightPixels; // 设备高度（以像素为单位）
        result.put("width", width);
        result.put("height", height);

        // 网络类型：0 未知，1 以太网，2 WiFi，3 及以上为移动网络
        int contype = 0;
        Context networkContext = ApplicationHolder.getContext();
        if (networkContext != null) {
            NetworkInfo info = null;
            ConnectivityManager cm = (ConnectivityManager) networkContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                info = cm.getActiveNetworkInfo();
            }
            // With no active network, contype stays 0.
            if (info != null) {
                int type = info.getType();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager tm = (TelephonyManager) networkContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        try {
                            // Known radio types fall into four buckets: GPRS/EDGE/CDMA/1xRTT/IDEN
                            // give 4, the UMTS/HSPA/EVDO/EHRPD family gives 5, LTE/GSM/TD-SCDMA
                            // give 6 and NR gives 7. Any other value still marks a mobile link as
                            // 3.
                            switch (tm.getNetworkType()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                    contype = 4;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    contype = 5;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_GSM:
                                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                    contype = 6;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    contype = 7;
                                    break;
                                default:
                                    contype = 3;
                                    break;
                            }
                        } catch (Exception e) {
                            Logger.logStackTrace(e);
                            // If the radio type cannot be read, the link is still reported as
                            // mobile, with 3.
                            contype = 3;
                        }
                    } else {
                        contype = 3;
                    }
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    contype = 2;
                } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                    // Other transports, such as Bluetooth or VPN, leave contype at 0.
                    contype = 1;
                }
            }
        }
        result.put("contype", contype);
        // 运营商
        String carrier;
        Context carrierContext = ApplicationHolder.getContext();
        if (carrierContext == null) {
            carrier = "";
        } else {
            carrier = ((TelephonyManager) carrierContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        }
        result.put("carrier", carrier);
        Context configContext = ApplicationHolder.getContext();
        // MCC and MNC are joined as decimal ints, so mcc 460 with mnc 1 gives "4601", and an unset
        // configuration gives "00".
        result.put("mccmnc", configContext.getResources().getConfiguration().mcc + "" + configContext.getResources().getConfiguration().mnc);
        // locale 国家
        String lcountry = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(lcountry)) {
            // When the app's default locale has no country, the first system locale's country is
            // used instead.
            lcountry = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry();
        }
        result.put("lcountry", lcountry);

        result.put("fm", DeviceInfo.getFreeStorageMb());
        // 电量
        Context batteryContext = ApplicationHolder.getContext();
        Map<String, Object> device = new HashMap<>();
        try {
            // Registering a null receiver only returns the sticky battery intent and keeps no
            // registration.
            Intent intent = batteryContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = intent != null ? intent.getIntExtra("level", -1) : 0;
            int scale = intent != null ? intent.getIntExtra("scale", -1) : 0;
            // For example, level 45 and scale 100 give 45. With no intent, both are 0, 0/0 is NaN
            // and casts to 0, and because neither value is -1, battery is reported as 0.
            int percent = (int) ((float) level / scale * 100.0F);
            if (level != -1 && scale != -1) {
                device.put("battery", percent);
            }
            int status = intent != null ? intent.getIntExtra("status", -1) : 0;
            device.put("btch", status != BatteryManager.BATTERY_STATUS_CHARGING
                    && status != BatteryManager.BATTERY_STATUS_FULL ? 0 : 1);
            // Low power means at or below 20% of scale. With scale 100, a percent of 20 fails 20 >
            // 20 and gives lowp 1.
            device.put("lowp", percent > scale * 0.2 ? 0 : 1);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        // If battery was skipped but btch was set, device.get("battery") is null, and Android's
        // JSONObject.put with a null value removes the key rather than writing null.
        if (!device.isEmpty()) {
            result.put("battery", device.get("battery"));
            result.put("btch", device.get("btch"));
            result.put("lowp", device.get("lowp"));
        }
        // 系统启动时间
        result.put("btime", currentTimeMillis - SystemClock.elapsedRealtime());
        // Total RAM in bytes, or 0 when no context is available.
        result.put("ram", DeviceInfo.getTotalMemory());
        result.put("vpn", DeviceInfo.isVpnActive()? 1:0);
        // SIM 国家，取不到时用网络国家
        String gcy = "";
        Context countryContext = ApplicationHolder.getContext();
        if (countryContext != null) {
            try {
                TelephonyManager tm = (TelephonyManager) countryContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // The SIM country is tried first and the network country second. Either may be
                    // empty, and then gcy is sent as "".
                    gcy = tm.getSimCountryIso();
                    if (TextUtils.isEmpty(gcy)) {
                        gcy = tm.getNetworkCountryIso();
                    }
                }
            } catch (Throwable e) {
                gcy = "";
            }
        }
        result.put("gcy", gcy);
        // channel
        JSONObject cnl = new JSONObject();
        // Each channel entry is copied as a string field of "cnl", and an empty map sends an empty
        // object.
        for (Map.Entry<String, String> entry : channel.entrySet()) {
            cnl.put(entry.getKey(), entry.getValue());
        }
        result.put("cnl", cnl);

        return result;
    }
}
