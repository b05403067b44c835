package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

/** The folder for files made only for a while (exports on their way out). */
public final class TempFolderHelper {
    private TempFolderHelper() {
    }

    public static String getTempFolder() {
        return Globals.getTempFolderPath();
    }
}
