/*
 * Builds the "YMK_Skincare_Preview" event through a Builder. Callers start with setInitialSource
 * or event, both returning a Builder seeded with the operation and version "7", chain optional
 * setters, and call send, which passes the builder's map to the private constructor and logs the
 * event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkincarePreview extends FlurryEvent {
    private SkincarePreview(Map<String, String> map) {
        super("YMK_Skincare_Preview");
        addCommonParams(map);
    }

    public static SkincarePreview.Builder setInitialSource(String operation) {
        return new Builder(operation);
    }

    /**
     * Identical to setInitialSource; it only delegates.
     */
    public static SkincarePreview.Builder event(String operation) {
        return setInitialSource(operation);
    }

    public static class Builder {
        private final Map<String, String> properties = new HashMap<>();

        public Builder(String operation) {
            this.properties.put("operation", operation);
            this.properties.put("ver", "7");
        }

        public SkincarePreview.Builder setPicNum(long num) {
            this.properties.put("pic_num", String.valueOf(num));
            return this;
        }

        public SkincarePreview.Builder setPage(String page) {
            this.properties.put("page", page);
            return this;
        }

        public SkincarePreview.Builder setAcneCamShow(boolean ableDetect) {
            // Stored through the base class's yesNo helper rather than as "true" or "false".
            this.properties.put("acne_cam_show", yesNo(ableDetect));
            return this;
        }

        public void send() {
            new SkincarePreview(this.properties).log();
        }
    }
}
