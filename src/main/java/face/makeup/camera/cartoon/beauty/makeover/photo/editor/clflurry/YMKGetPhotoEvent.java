/*
 * Logs YMK_Get_Photo events for the share page's photo card. A Builder requires the card event
 * type and optionally takes an operation, a photo ID and a target media. send() copies these over
 * the version parameters, adds the common parameters and logs the event. QRCODE_SHOW exists both
 * as a type and as an operation, so the same value can appear in either field.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Get_Photo: the photo card of the share page (consultation mode): shown, used, or its QR code
 * shown.
 */
public class YMKGetPhotoEvent extends FlurryEvent {
    public enum Type {
        CARD_SHOW("card_show"),
        CARD_USED("card_used"),
        QRCODE_SHOW("qrcode_show"),
        ;

        private final String name;

        Type(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        SHARE("share"),
        SEND("send"),
        PRINT("print"),
        QRCODE_SHOW("qrcode_show"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Type type) {
            params.put("type", type.name);
        }

        /**
         * This field is optional; without it the event has no operation field, so a plain
         * CARD_SHOW carries only its type.
         */
        public Builder operation(final Operation operation) {
            params.put("operation", operation.name);
            return this;
        }

        public Builder photoId(final String photoId) {
            params.put("photo_id", photoId);
            return this;
        }

        public Builder targetMedia(final String targetMedia) {
            params.put("target_media", targetMedia);
            return this;
        }

        public void send() {
            new YMKGetPhotoEvent(this).log();
        }
    }

    private YMKGetPhotoEvent(final Builder builder) {
        super("YMK_Get_Photo", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
