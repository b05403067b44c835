/*
 * Logs one operation on the live camera's preview page as a YMK_LiveCam_Previewpage event. The
 * constructor builds operation parameters from the operation's lowercase name and adds the common
 * parameters, and nothing else is attached.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

/**
 * YMK_LiveCam_Previewpage: operations on the live camera's preview page (the photo just taken).
 */
public class YMKLiveCamPreviewpage extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        SAVE("save"),
        SHARE("share"),
        RETAKE("retake"),
        MAKEUP("makeup"),
        COLLAGE("collage"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLiveCamPreviewpage(final Operation operation) {
        super("YMK_LiveCam_Previewpage", "1");
        addCommonParams(operationParams(operation.name));
    }
}
