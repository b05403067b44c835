/*
 * Formats memory and account figures as short labeled text for diagnostics. logMemoryUsage shows
 * used JVM memory as a toast, but only when the memory watcher test setting is on.
 * buildMemoryReport joins Java heap, account info, native heap and total device memory, one group
 * per line. All sizes pass through the same two-decimal megabyte formatting.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushListener;

import java.util.Objects;

public final class MemoryStats {
    /**
     * Read once when the class is initialized, so changing the test setting later has no effect on
     * this process.
     */
    private static final boolean debugEnabled
            = TestConfigHelper.getInstance().isEnableMemoryWatcher();

    public static void logMemoryUsage() {
        if (!debugEnabled)
            return;

        ToastUtils.show(buildJvmMemoryText());
    }

    private static CharSequence buildJvmMemoryText() {
        return "JVM InUsed:" + formatMegabytes(getUsedJvmMemory()) + " MB";
    }

    public static String buildMemoryReport() {
        return buildJavaHeapText() + "\n" + buildAccountInfo() + "\n" + buildNativeHeapText() + "\n" + buildTotalMemText();
    }

    private static String buildJavaHeapText() {
        return "JU:" + formatMegabytes(getUsedJvmMemory()) + " MB\nJM:" + formatMegabytes(getMaxJvmMemory()) + "MB";
    }

    public static String buildAccountInfo() {
        return "C:" + AccountManager.getCountryCode() + "\nPQ:" + PreferenceHelper.getPQ() +"\nPushID: " + PushListener.getPushId();
    }

    public static String buildNativeHeapText() {
        return "NA:" + formatMegabytes(Debug.getNativeHeapAllocatedSize()) + "MB\nNS:" + formatMegabytes(Debug.getNativeHeapSize()) + "MB";
    }

    private static String buildTotalMemText() {
        return "TM:" + getTotalMemoryText() + " MB";
    }

    /**
     * Total device RAM from ActivityManager; requireNonNull throws if the activity service is
     * unavailable rather than reporting a value.
     */
    public static String getTotalMemoryText() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        Objects.requireNonNull(activityManager).getMemoryInfo(mi);
        return formatMegabytes(mi.totalMem);
    }

    /**
     * Truncates to two decimals instead of rounding: 1,000,000 bytes is 0.95367 MB, times 100 is
     * 95.367, cast to 95, divided back gives 0.95.
     */
    private static String formatMegabytes(long bytes) {
        return String.valueOf((int)(bytesToMegabytes(bytes) * 100) / 100.0f);
    }

    private static float bytesToMegabytes(long bytes) {
        return (float) (bytes / (Math.pow(1024, 2)));
    }

    /**
     * Memory in use in the currently reserved heap (total minus free), not measured against the
     * maximum heap.
     */
    private static long getUsedJvmMemory() {
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    private static long getMaxJvmMemory() {
        return Runtime.getRuntime().maxMemory();
    }
}
