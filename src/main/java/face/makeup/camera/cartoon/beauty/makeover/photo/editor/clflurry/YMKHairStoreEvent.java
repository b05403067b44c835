/*
 * Logs a "show" operation of the hair store as a YMK_Hair_Store event, with the place it was
 * opened from. The constructor is private, so callers go through the static send().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Hair_Store: the hair (wig) store opened, and from where.
 */
public class YMKHairStoreEvent extends FlurryEvent {
    public enum Source {
        FEATURE_ROOM("featureroom"),
        LIVE_CAM("livecam"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private YMKHairStoreEvent(final Source source) {
        super("YMK_Hair_Store", "1");
        final Map<String, String> params = operationParams("show");
        params.put("source", source.name);
        addCommonParams(params);
    }

    public static void send(final Source source) {
        new YMKHairStoreEvent(source).log();
    }
}
