package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.app;

/**
 * The installed app's version, as read by common.AppVersion.
 */
public final class AppVersion {
    private AppVersion() {
    }

    public static String getVersionName() {
        return face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.AppVersion.getVersionName();
    }
}
