// Stand-in for the maker's common library: memory size and form factor of the device.
package com.pf.common.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pf.common.AppContext;

public final class DeviceUtils {
    private static final long HIGH_END_RAM_KB = 3L * 1024 * 1024;

    private DeviceUtils() {
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    /** Total RAM in kilobytes, or null if unknown. */
    public static Integer getTotalRamKb() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return info == null || info.totalMem <= 0 ? null : (int) Math.min(Integer.MAX_VALUE, info.totalMem / 1024);
    }

    /** Total RAM in megabytes, or null if unknown. */
    public static Integer getRamSize() {
        Integer kb = getTotalRamKb();
        return kb == null ? null : kb / 1024;
    }

    /** Available RAM in kilobytes, or null if unknown. */
    public static Integer getMemorySizeKb() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return info == null ? null : (int) Math.min(Integer.MAX_VALUE, info.availMem / 1024);
    }

    /** Total RAM in kilobytes (the unit of the low-memory bounds), or null if unknown. */
    public static Integer getMemorySize() {
        return getTotalRamKb();
    }

    public static boolean isHighEndDevice() {
        Integer kb = getTotalRamKb();
        return kb != null && kb >= HIGH_END_RAM_KB && Runtime.getRuntime().availableProcessors() >= 4;
    }

    public static boolean isTablet() {
        int size = AppContext.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The Wi-Fi MAC address the system reports, or an empty string. */
    @SuppressWarnings("deprecation")
    public static String getMacAddress() {
        WifiManager wm = (WifiManager) AppContext.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }
}
