/*
 * Logs an operation in the AI poster-scan camera, using only the operation params and the common
 * params.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

/**
 * YMK_AI_Cam: operations in the AI (poster scan) camera.
 */
public class YMKAiCamEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        SNAP_POSTER("snap_poster"),
        SCAN_SUCCESS("scan_success"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKAiCamEvent(final Operation operation) {
        super("YMK_AI_Cam", "1");
        // Sends the field value, so SNAP_POSTER goes out as "snap_poster".
        addCommonParams(operationParams(operation.name));
    }
}
