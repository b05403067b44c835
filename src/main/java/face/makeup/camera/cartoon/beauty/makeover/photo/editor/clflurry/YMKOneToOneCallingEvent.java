/*
 * Reports the result of a BA call as YMK_1to1_Calling, version "1". A Builder starts from a
 * Success and takes an optional fail reason, wait popup flag, wait time and ids, and its send()
 * builds the private event and calls log(). The static previousPage is read only when the event is
 * built, so its value at send() time is what goes into the event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_1to1_Calling: the outcome of calling a BA: answered, or why not, and how long the user
 * waited. The page the call was started from is static ({@link #previousPage}).
 */
public class YMKOneToOneCallingEvent extends FlurryEvent {
    public enum Success {
        YES("yes"),
        NO("no"),
        ;

        private final String name;

        Success(String name) {
            this.name = name;
        }
    }

    public enum FailReason {
        USER_ABANDON("user_abandon"),
        USER_MISSED("user_missed"),
        ALL_BUSY("all_busy"),
        NETWORK_ERROR("network_error"),
        BLACKLIST("blacklist"),
        ;

        private final String name;

        FailReason(String name) {
            this.name = name;
        }
    }

    /**
     * Its name field is public, unlike the other enums here, so callers can assign a constant's
     * name straight to previousPage.
     */
    public enum PreviousPage {
        ONE_TO_ONE("1to1"),
        BA_NO_ONLINE("ba_no_online"),
        HISTORY("history"),
        ;

        public final String name;

        PreviousPage(String name) {
            this.name = name;
        }
    }

    /**
     * The name of the page the call was started from.
     */
    public static String previousPage = "";

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Success success) {
            params.put("success", success.name);
        }

        /**
         * Nothing ties this setter to Success.NO. The key goes into the map whenever this is
         * called, whatever the success value.
         */
        public Builder failReason(final FailReason reason) {
            params.put("fail_reason", reason.name);
            return this;
        }

        public Builder waitPopupShown(final boolean shown) {
            params.put("wait_popup_shown", yesNo(shown));
            return this;
        }

        /**
         * Milliseconds from the call to its answer or end.
         */
        public Builder waitTime(final String waitTime) {
            // The string is stored exactly as the caller formats it, and nothing converts or
            // checks it here.
            params.put("wait_time", waitTime);
            return this;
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

        public void send() {
            new YMKOneToOneCallingEvent(this).log();
        }
    }

    private YMKOneToOneCallingEvent(final Builder builder) {
        super("YMK_1to1_Calling", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        // This is put after the builder's entries, so previous_page always comes from the static
        // field and overwrites any builder entry of that name. While the field is unset, it
        // carries "".
        params.put("previous_page", previousPage);
        addCommonParams(params);
    }
}
