/*
 * Reports in-call operations as YMK_1to1_During_The_Call, version "1". A Builder starts from the
 * operation and takes optional ids, duration, role and teaching-mode flag, each under its own key.
 * Its send() builds the private event, which starts from versionParams' map, and calls log(). A
 * setter that is never called leaves its key absent rather than empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_1to1_During_The_Call: operations during a one-to-one video call.
 */
public class YMKOneToOneDuringTheCallEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        MUTE("mute"),
        UNMUTE("unmute"),
        TURN_ON_CAM("turn_on_cam"),
        TURN_OFF_CAM("turn_off_cam"),
        SWITCH_CAM("switch_cam"),
        SWITCH_PIP("switch_pip"),
        PANEL("panel"),
        CART("cart"),
        END_CALL("end_call"),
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

        public Builder baId(final String baId) {
            params.put("ba_id", baId);
            return this;
        }

        public Builder baUserId(final String baUserId) {
            params.put("ba_user_id", baUserId);
            return this;
        }

        public Builder userId(final String userId) {
            params.put("user_id", userId);
            return this;
        }

        public Builder callId(final String callId) {
            params.put("call_id", callId);
            return this;
        }

        /**
         * The call's length, for END_CALL.
         */
        public Builder duration(final String duration) {
            // The string is stored as given, so its unit and format come from the caller.
            params.put("duration", duration);
            return this;
        }

        /**
         * Whether the event comes from the BA's side of the call.
         */
        public Builder isBA(final boolean isBA) {
            // True gives "ba" and false gives "user". If isBA is never called, no "role" key is
            // put at all.
            params.put("role", isBA ? "ba" : "user");
            return this;
        }

        public Builder teachingModeUsed(final boolean used) {
            params.put("teaching_mode_used", yesNo(used));
            return this;
        }

        public void send() {
            new YMKOneToOneDuringTheCallEvent(this).log();
        }
    }

    private YMKOneToOneDuringTheCallEvent(final Builder builder) {
        super("YMK_1to1_During_The_Call", "1");
        final Map<String, String> params = versionParams();
        // Builder entries are copied over versionParams' map, so a builder key with the same name
        // replaces that entry.
        params.putAll(builder.params);
        addCommonParams(params);
    }
}
