/*
 * Reports the sign-up popup's SHOW, CONTINUE and REGISTER as YMK_1to1_Continue_Without_Account,
 * version "1". EventBuilder holds only the operation. Its send() builds the private event from
 * versionParams' map plus that entry, passes it to addCommonParams and calls log().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_1to1_Continue_Without_Account: the popup offering to sign up before a consultation.
 */
public class YMKOneToOneContinueWithoutAccountEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        CONTINUE("continue"),
        REGISTER("register"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder(final Operation operation) {
            // The operation is the only parameter this builder adds to what versionParams and
            // addCommonParams supply.
            params.put("operation", operation.name);
        }

        public void send() {
            new YMKOneToOneContinueWithoutAccountEvent(this).log();
        }
    }

    private YMKOneToOneContinueWithoutAccountEvent(final EventBuilder builder) {
        super("YMK_1to1_Continue_Without_Account", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
