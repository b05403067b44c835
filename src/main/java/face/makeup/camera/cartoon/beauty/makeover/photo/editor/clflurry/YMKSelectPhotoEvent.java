/*
 * Reports photo picker operations as YMK_Select_Photo, version "1". SelectPhotoEventBuilder needs
 * both an operation and a Page at construction and takes an optional ad type. Its send() builds
 * the private event from versionParams' map plus those entries and calls log().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Select_Photo: operations on the photo picker.
 */
public class YMKSelectPhotoEvent extends FlurryEvent {
    public enum Operation {
        LIVE_CAM("livecam"),
        AD_SHOW("ad_show"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Page {
        NONE(null),
        ALBUM("album"),
        SELECT_PHOTO("select_photo"),
        ;

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public static class SelectPhotoEventBuilder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * NONE sends no page.
         */
        public SelectPhotoEventBuilder(final Operation operation, final Page page) {
            params.put("operation", operation.name);
            // For NONE the "page" key is still put, with a null value, which HashMap accepts.
            params.put("page", page.name);
        }

        public SelectPhotoEventBuilder setAdType(final String adType) {
            // Nothing ties ad_type to AD_SHOW, so it is put for whichever operation the builder
            // was given.
            params.put("ad_type", adType);
            return this;
        }

        public void send() {
            new YMKSelectPhotoEvent(this).log();
        }
    }

    private YMKSelectPhotoEvent(final SelectPhotoEventBuilder builder) {
        super("YMK_Select_Photo", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
