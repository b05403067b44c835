/*
 * Logs one operation on the hair camera's preview page as a YMK_HairCam_Previewpage event. The
 * constructor builds operation parameters from the operation's lowercase name and adds the common
 * parameters, and nothing else is attached.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

/**
 * YMK_HairCam_Previewpage: operations on the hair camera's preview page (the photo just taken).
 */
public class YMKHairCamPreviewpage extends FlurryEvent {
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

    public YMKHairCamPreviewpage(final Operation operation) {
        super("YMK_HairCam_Previewpage", "1");
        addCommonParams(operationParams(operation.name));
    }
}
