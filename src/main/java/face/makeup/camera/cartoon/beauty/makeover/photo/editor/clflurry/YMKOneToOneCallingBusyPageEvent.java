/*
 * Reports operations on the busy page as YMK_1to1_Calling_Busy_Page, version "1". The Builder
 * holds "operation" from its constructor and an optional "ba_id". Its send() is the only path to
 * the private event constructor, and it calls log() on the result at once.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_1to1_Calling_Busy_Page: the page shown when every BA is busy.
 */
public class YMKOneToOneCallingBusyPageEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CALL_OTHER_BA("call_other_ba"),
        EL_WEB_MESSAGE("el_web_message"),
        BUSY_REMINDER("busy_reminder"),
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
         * Calling this again replaces the earlier value, since the map keeps one entry per key. A
         * null value is stored as given.
         */
        public Builder baId(final String value) {
            params.put("ba_id", value);
            return this;
        }

        public void send() {
            new YMKOneToOneCallingBusyPageEvent(this).log();
        }
    }

    private YMKOneToOneCallingBusyPageEvent(final Builder builder) {
        super("YMK_1to1_Calling_Busy_Page", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
