package com.obvonia.sdk.code;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.obvonia.sdk.AOA;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device information helpers for Android.
 */
public final class DeviceInfo {

    /**
     * 通过 ls -l 检查文件权限位（第4位是否为 's' 或 'x'）。
     *
     * @param path 要检查的文件路径
     * @return true 表示权限位为 's' 或 'x'
     */
    public static boolean hasSuBinary(String path) {
        Process process = null;
        try {
            // Only the first output line is read. Its fourth character is the owner execute
            // position in an ls -l mode string such as "-rwsr-xr-x".
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String lineData = bufferedReader.readLine();
            if (lineData != null && lineData.length() >= 4) {
                char flag = lineData.charAt(3);
                return flag == 's' || flag == 'x';
            }
            return false;
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return false;
        } finally {
            // Destroyed whether or not it has exited, so no child process lingers and its pipes
            // are closed.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * 检测是否安装 Facebook 应用。
     * <p>
     * 方法思想：
     * <ul>
     *     <li>通过包管理器查询 Facebook 包名信息，判断应用是否存在。</li>
     * </ul>
     *
     * @param context Android 上下文环境
     * @return true 表示已安装 Facebook，否则为 false
     */
    public static boolean isFacebookInstalled(Context context) {
        try {
            // A missing package throws NameNotFoundException, which is reported as false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.facebook.katana",
                    PackageManager.GET_GIDS);
            return packageInfo != null;
        } catch(Exception ex) {
            if (AOA.isDebug()) {
                Log.w("AOA", Log.getStackTraceString(ex));
            }
            return false;
        }
    }

    /**
     * 获取剩余存储空间（单位 MB）。
     * <p>
     * 方法思想：
     * <ul>
     *     <li>使用 StatFs 获取存储信息，区分 API 18 及以上使用新方法。</li>
     * </ul>
     *
     * @return 剩余存储空间大小（MB）
     */
    public static long getFreeStorageMb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = 0, availableBlocks = 0;
        // The long-returning StatFs methods are used from API 18 so large volumes do not overflow
        // int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        // For example, 4096-byte blocks times 262144 available blocks give 1024 MB.
        return availableBlocks * blockSize/ 1024L / 1024L;
    }

    /**
     * 获取设备总内存（单位字节）。
     *
     * @return 总内存字节数，获取失败返回 0
     */
    public static long getTotalMemory() {
        // Returns 0 before an application context is available.
        Context context = ApplicationHolder.getContext();
        if (context == null) {
            return 0;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * 检测设备是否开启了 VPN。
     * <p>
     * 方法思想：
     * <ul>
     *     <li>API 23 及以上，使用 ConnectivityManager 和 NetworkCapabilities 检查 TRANSPORT_VPN。</li>
     *     <li>API 23 以下，通过已启用的网络接口中是否有 tun0 判断是否 VPN。</li>
     * </ul>
     *
     * @return true 表示 VPN 已开启，否则为 false
     */
    public static boolean isVpnActive() {
        Context context = ApplicationHolder.getContext();

        if (context != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        Network[] allNetworks = cm.getAllNetworks();
                        // A network counts as a VPN only when it has the VPN transport and lacks
                        // NOT_VPN.
                        for (Network network : allNetworks) {
                            // A network with no capabilities (e.g. just disconnected) is skipped.
                            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    // Below API 23 the check looks for an active interface named exactly "tun0";
                    // other tunnel names are not detected.
                    List<String> networkList = new ArrayList<>();
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface networkInterface : interfaces) {
                        if (networkInterface.isUp()) {
                            networkList.add(networkInterface.getName());
                        }
                    }
                    return networkList.contains("tun0");
                }

            } catch (Throwable ex) {
                Logger.logCollectFailure(ex);
            }
        }
        return false;
    }

}
