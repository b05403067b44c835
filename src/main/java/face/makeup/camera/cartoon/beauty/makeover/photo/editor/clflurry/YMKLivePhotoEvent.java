/*
 * Builds the YMK_Live_Photo event, version "1". The chosen Operation's wire string seeds the
 * parameter map through operationParams, and addCommonParams then completes that map.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Live_Photo: the photo picker's entries to the live camera.
 */
public class YMKLivePhotoEvent extends FlurryEvent {
    public enum Operation {
        LiveCam("livecam"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLivePhotoEvent(final Operation operation) {
        super("YMK_Live_Photo", "1");
        final Map<String, String> params = operationParams(operation.name);
        addCommonParams(params);
    }
}
