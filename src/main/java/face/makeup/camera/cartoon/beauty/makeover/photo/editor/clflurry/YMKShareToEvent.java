/*
 * Reports share targets as YMK_Share_To, version "1". The page is a static Source that setSource
 * writes and every later event reads, so it must be set before the constructor runs. If it is not,
 * the last value set is used, or RESULT_PAGE before any call.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Share_To: where a photo was shared to, and from which page. The page is static.
 */
public class YMKShareToEvent extends FlurryEvent {
    public enum Operation {
        SHARE("share"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        RESULT_PAGE("resultpage"),
        LIVE_CAM_PREVIEW("livecam_preview"),
        HAIR_CAM_PREVIEW("haircam_preview"),
        BEFORE_AFTER("before_after"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private static Source source = Source.RESULT_PAGE;

    public static void setSource(final Source source) {
        YMKShareToEvent.source = source;
    }

    public YMKShareToEvent(final Operation operation, final String target) {
        super("YMK_Share_To", "1");
        final Map<String, String> params = operationParams(operation.name);
        params.put("source", source.name);
        // The target is put as given, with no check against any list of known targets.
        params.put("share_to", target);
        addCommonParams(params);
    }
}
