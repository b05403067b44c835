package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Acne_Cam: operations in the acne camera. The source that opened the camera is static and is
 * sent with every event until it is set again.
 */
public class YMKAcneCamEvent extends FlurryEvent {
    public enum Source {
        SKINCARE_PREVIEW("skincare_preview"),
        SKIN_DIARY_BUTTON("skin_diary_button"),
        SKIN_DIARY_RING("skin_diary_ring"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static Source source = null;
    private static String sourceId = null;
    private static boolean inCamera = false;

    private YMKAcneCamEvent(final String operation) {
        super("YMK_Acne_Cam", "1");
        final Map<String, String> params = operationParams(operation);
        if (source != null) {
            params.put("source", source.getName());
        }
        params.put("source_id", sourceId);
        params.put("in_camera", yesNo(inCamera));
        addCommonParams(params);
    }

    public static YMKAcneCamEvent of(final String operation) {
        return new YMKAcneCamEvent(operation);
    }

    public static YMKAcneCamEvent operation(final String operation) {
        return of(operation);
    }

    /**
     * A null id is not sent.
     */
    public static void setSource(final Source source, final String sourceId) {
        YMKAcneCamEvent.source = source;
        YMKAcneCamEvent.sourceId = sourceId;
    }

    /**
     * Whether the camera page (rather than the result page) is showing.
     */
    public static void setInCamera(final boolean inCamera) {
        YMKAcneCamEvent.inCamera = inCamera;
    }
}
