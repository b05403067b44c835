/*
 * Supplies device, build and environment strings. Each is read on demand from Android build
 * fields, string resources, the default time zone, the window manager or app helpers. The enum
 * declares no constants, so it only groups static members and VersionType.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.pf.common.utility.StoragePathUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushListener;

import java.util.Objects;
import java.util.TimeZone;

public enum Value
{
    ;

    public enum VersionType
    {
        /**
         * getLabel returns the text given here, not the constant name.
         */
        DEFAULT("for Android"),
        MAKEUP_COLLECTION("MakeupCollection");

        private final String type;

        VersionType(final String type)
        {
            this.type = type;
        }

        final String getLabel()
        {
            return type;
        }
    }

    public static final String model = Build.MODEL;

    public static final String manufacturer = Build.MANUFACTURER;

//  srVersion
    public static String getSrNumber(final Context context)
    {
        final String srNumber = context.getString(R.string.SR_NUMBER);
        // A resource value of "Unknown" is replaced with a fixed fallback string; any other value
        // is returned unchanged.
        return "Unknown".equals(srNumber) ? "YMK140514-01" : srNumber;
    }

//  Build Number
    public static String getBuildNumber(final Context context)
    {
        final String defaultVal = Globals.getVersionName();
        final String buildNumber = context.getString(R.string.BUILD_NUMBER);
        // Falls back to the app version name when the build number resource reads "Unknown".
        return "Unknown".equals(buildNumber) ? defaultVal : buildNumber;
    }

//  appVersion
    public static String getAppVersion()
    {
        return Globals.getVersionName();
    }

//  timeZoneId
    public static String getTimeZoneId()
    {
        return TimeZone.getDefault().getID();
    }

    public static String getLocaleCode()
    {
        return StoragePathUtils.getStoragePath();
    }

//  screenSize
    public static String getScreenSize(final Context context)
    {
        // requireNonNull throws if the window service is unavailable; the result is the default
        // display's size as width X height, e.g. 1080X2220.
        final Display display = Objects.requireNonNull((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        return point.x + "X" + point.y;
    }

 //    QuickLaunch 설정값
    public static String getQuickLaunchValue(final Context context)
    {
        return QuickLaunchPreferenceHelper.getValue(context);
    }

//  pushToken
    public static String getPushToken()
    {
        return PushListener.getToken();
    }
}
