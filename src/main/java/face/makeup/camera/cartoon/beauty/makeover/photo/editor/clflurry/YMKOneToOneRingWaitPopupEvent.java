/*
 * Reports the keep-waiting popup's SHOW, WAIT and HANG_UP as YMK_1to1_Ring_Wait_Popup, version
 * "1". The Builder takes the operation and an optional "ba_id". Its send() is the only path to the
 * private constructor, which merges those entries over versionParams' map, passes the result to
 * addCommonParams and calls log().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_1to1_Ring_Wait_Popup: the popup asking whether to keep waiting for a BA to answer.
 */
public class YMKOneToOneRingWaitPopupEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        WAIT("wait"),
        HANG_UP("hang_up"),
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

        /**
         * If this is left uncalled, no "ba_id" key is put.
         */
        public Builder baId(final String value) {
            params.put("ba_id", value);
            return this;
        }

        public void send() {
            new YMKOneToOneRingWaitPopupEvent(this).log();
        }
    }

    private YMKOneToOneRingWaitPopupEvent(final Builder builder) {
        super("YMK_1to1_Ring_Wait_Popup", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
