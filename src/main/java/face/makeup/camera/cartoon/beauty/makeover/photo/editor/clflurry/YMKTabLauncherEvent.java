/*
 * Logs a YMK_Tab_Launcher event, passing ver "3" and the chosen Operation's name to
 * createVersionOperationParams before addCommonParams.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

/**
 * YMK_Tab_Launcher
 */

public class YMKTabLauncherEvent extends FlurryEvent {
    public YMKTabLauncherEvent(final Operation operation) {
        super("YMK_Tab_Launcher");
        addCommonParams(createVersionOperationParams("3", operation.getName()));
    }
    public enum Operation {
        YMK_LAUNCHER_SHOW("ymk_launcher_show"),
        YMK_LAUNCHER("ymk_launcher"),
        /**
         * YMK_CAMERA reports "camera", without the ymk_ prefix that the other two names carry.
         */
        YMK_CAMERA("camera");
        final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
