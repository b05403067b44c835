/*
 * Logs a "show" operation of the face paint store as a YMK_FacePaint_Store event, tagged with
 * where the store was opened from. The constructor is private, so callers use the static send().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_FacePaint_Store: the face paint store opened, and from where.
 */
public class YMKFacePaintStoreEvent extends FlurryEvent {
    public enum Source {
        FEATURE_ROOM("featureroom"),
        LIVE_CAM("livecam"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private YMKFacePaintStoreEvent(final Source source) {
        super("YMK_FacePaint_Store", "1");
        final Map<String, String> params = operationParams("show");
        params.put("source", source.name);
        addCommonParams(params);
    }

    public static void send(final Source source) {
        new YMKFacePaintStoreEvent(source).log();
    }
}
