/*
 * Logs a YMK_Upgrade_Notice event with ver 1, the page and operation values under the keys their
 * enums supply, and the times string as given.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Upgrade_Notice
 */
public class YMKUpgradeNoticeEvent extends FlurryEvent {
    public YMKUpgradeNoticeEvent(final Page page, final Operation operation, final String times) {
        super("YMK_Upgrade_Notice");

        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put(Page.pageKey(), page.value);
        params.put(Operation.operationKey(), operation.getValue());
        // times is stored unchanged, so a null is put into the map as null.
        params.put("times", times);

        addCommonParams(params);
    }


    public enum Page {
        home("home"),
        others("others");

        private final String value;

        Page(String value) {
            this.value = value;
        }


        /**
         * Returns the fixed key "page"; Operation.operationKey does the same for "operation".
         */
        static final String pageKey() {
            return "page";
        }
    }


    public enum Operation {
        show("show"),
        upgrade("upgrade"),
        cancel("cancel");

        private final String value;

        Operation(final String s) {
            this.value = s;
        }

        String getValue() {
            return this.value;
        }

        static final String operationKey() {
            return "operation";
        }
    }
}
