package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.build;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.AppVersion;

/**
 * The installed app's version, as read by common.AppVersion.
 */
public final class BuildInfo {
    private BuildInfo() {
    }

    public static String getVersionName() {
        return AppVersion.getVersionName();
    }

    /**
     * The build number is the version code.
     */
    public static int getBuildNumber() {
        return AppVersion.getVersionCode();
    }
}
