package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.helper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.AppVersion;

/**
 * The installed app's version, as read by common.AppVersion.
 */
public final class WidgetPoolHelper {
    private WidgetPoolHelper() {
    }

    public static String getVersion() {
        return AppVersion.getVersionName();
    }
}
