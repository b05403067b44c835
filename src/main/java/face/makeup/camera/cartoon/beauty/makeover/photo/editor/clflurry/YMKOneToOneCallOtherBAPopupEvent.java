/*
 * Reports operations on the other-BA popup as YMK_1to1_Call_Other_BA_Popup, version "1". A Builder
 * collects "operation" and an optional "brand_id" in its own map. Its send() builds the event and
 * calls log(), and the constructor is private, so the builder is the only way to make one.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_1to1_Call_Other_BA_Popup: the popup offering another BA when the brand's BAs are offline.
 */
public class YMKOneToOneCallOtherBAPopupEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CALL_NOW("call_now"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Operation operation) {
            params.put("operation", operation.name);
        }

        public Builder setBrandId(final String value) {
            params.put("brand_id", value);
            return this;
        }

        public void send() {
            new YMKOneToOneCallOtherBAPopupEvent(this).log();
        }
    }

    private YMKOneToOneCallOtherBAPopupEvent(final Builder builder) {
        super("YMK_1to1_Call_Other_BA_Popup", "1");
        final Map<String, String> params = versionParams();
        // Builder entries are copied in after versionParams' map is created, so a builder key with
        // the same name replaces that entry.
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
