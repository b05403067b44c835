package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.utility;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.AppVersion;

/**
 * The installed app's version, as read by common.AppVersion.
 */
public final class AppVersionHelper {
    private AppVersionHelper() {
    }

    public static String getVersionName() {
        return AppVersion.getVersionName();
    }
}
