package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.info;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.AppVersion;

/**
 * The installed app's version, as read by common.AppVersion.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getVersionName() {
        return AppVersion.getVersionName();
    }
}
