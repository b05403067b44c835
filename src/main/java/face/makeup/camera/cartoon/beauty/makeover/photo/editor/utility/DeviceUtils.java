package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

import java.net.NetworkInterface;
import java.util.Collections;

/** Facts about the device: its memory, whether it is a tablet or a high-end phone, its ids. */
public final class DeviceUtils {
    /** Devices with more memory than this (in KB, about 3 GB) count as high-end. */
    private static final long HIGH_END_KB = 3L * 1024 * 1024;

    private DeviceUtils() {
    }

    /** The device's total memory in KB, or null when unknown. */
    public static Integer getTotalRamKb() {
        Context context = Globals.getAppContext();
        ActivityManager am = context != null ? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (info.totalMem > 0) {
                return (int) Math.min(Integer.MAX_VALUE, info.totalMem / 1024);
            }
        }
        return Globals.getTotalMemory();
    }

    public static Integer getMemorySize() {
        return getTotalRamKb();
    }

    public static Integer getMemorySizeKb() {
        return getTotalRamKb();
    }

    public static Integer getRamSize() {
        return getTotalRamKb();
    }

    public static boolean isHighEndDevice() {
        Integer kb = getTotalRamKb();
        return kb != null && kb > HIGH_END_KB;
    }

    /** A large screen (sw600dp and up) counts as a tablet. */
    public static boolean isTablet() {
        Context context = Globals.getAppContext();
        if (context == null) {
            return false;
        }
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The device's Android id, or "". */
    public static String getDeviceId() {
        Context context = Globals.getAppContext();
        String id = context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        return id != null ? id : "";
    }

    /** The Wi-Fi MAC address ("aa:bb:..."), or "" when it cannot be read. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
            // No interface list: unknown.
        }
        return "";
    }
}
