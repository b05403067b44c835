/*
 * Decides what the camera may do from static checks on OS level, makeup-cam block and restriction
 * flags, total memory and a stored preference. It also caches a low-end flag in a static field.
 * updateLowEndFlag must run before isLowEndDevice gives a real answer. It judges either by a
 * stored benchmark score for the current camera facing or by a RAM threshold.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.os.Build;

import com.pf.common.android.DeviceUtils;
import com.pf.makeupcam.utility.MakeupCamUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchPreference;

/**
 * Defines compatibility policy of camera.
 */
public final class CameraCompat
{
    /**
     * Cached by updateLowEndFlag and shared by all callers of isLowEndDevice; it stays false until
     * that method has run.
     */
    private static boolean lowEnd;

    public static boolean isGpuSupported()
    {
        final Integer totalRam = Globals.getTotalMemory();
        // A null total memory counts as not enough; the bound is inclusive, so 1000000 passes and
        // 999999 fails.
        final boolean enoughRam = totalRam != null && totalRam >= 1000000;

        return MakeupCamUtils.enabled && !MakeupCamUtils.isBlocked() && enoughRam;
    }

    public static boolean isCameraFeatureSupported()
    {
        final Integer totalRam = Globals.getTotalMemory();
        final boolean enoughRam = totalRam != null && totalRam >= 1000000;

        // All five conditions must hold, so any single one failing, such as an OS level below M,
        // turns the feature off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !MakeupCamUtils.isBlocked()
                && !MakeupCamUtils.isRestricted()
                && enoughRam
                && !QuickLaunchPreferenceHelper.CameraPreference.isDisabled()
                ;
    }

    public static void updateLowEndFlag()
    {
        final boolean isEnabled = LaunchPreference.hasBenchmarkResult(); // Quick Launch
        // The score follows the saved camera facing, which is front when the preference is unset.
        final boolean backCamera = PreferenceHelper.getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
        float zoomBarValue = 0;
        if (backCamera)
            zoomBarValue = QuickLaunchPreferenceHelper.Benchmark.getBackScore();
        else
            zoomBarValue = QuickLaunchPreferenceHelper.Benchmark.getFrontScore();

        if (!isEnabled)
        {
            final Integer avgRam = DeviceUtils.getRamSize();
            // Without a benchmark result, a null RAM size leaves the device not low end; the bound
            // is inclusive, so 1500000 counts as low end and 1500001 does not.
            lowEnd = avgRam != null && avgRam.intValue() <= 1500000;
        }
        else // Quick Launch
        {
            // With a benchmark result, the score alone decides: 9.9 is low end, 10 is not.
            lowEnd = zoomBarValue < 10f;
        }
    }

    public static boolean isLowEndDevice()
    {
        return lowEnd;
    }

    public static boolean isLollipopOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
