package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

/**
 * The installed app's version, read from the package manager.
 */
public final class AppVersion {
    private AppVersion() {
    }

    private static PackageInfo packageInfo() {
        Context context = Globals.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The version name (e.g. "5.12.0"), or "" when it can't be read.
     */
    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version code, or 0 when it can't be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }
}
