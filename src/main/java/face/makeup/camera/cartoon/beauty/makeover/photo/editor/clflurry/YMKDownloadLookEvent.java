/*
 * Reports one step of a look download as a YMK_Download_Look event, such as the tap, the start,
 * the completion, the look becoming usable or a failure. Each step is a separate event built by
 * the Builder, which requires a status and a source and optionally takes the look GUID, the server
 * timestamp, the elapsed time and a stopped flag. send() copies these over the version parameters,
 * adds the network status and the common parameters, and logs the event. Nothing here keeps state
 * between steps, so one download's events are linked only by the GUID and timestamp the caller
 * passes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Download_Look: the steps of downloading a look, from the tap to the look being usable, with
 * the time since the tap.
 */
public class YMKDownloadLookEvent extends FlurryEvent {
    public enum Source {
        CAM("cam"),
        STORE("store"),
        EDIT("edit"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum Status {
        CLICK_DOWNLOAD("click_download"),
        START_DOWNLOAD("start_download"),
        COMPLETE_DOWNLOAD("complete_download"),
        LOOK_AVAILABLE("look_available"),
        FAIL_DOWNLOAD("fail_download"),
        ;

        private final String name;

        Status(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Status status, final Source source) {
            params.put("status", status.name);
            params.put("source", source.name);
        }

        /**
         * The look's timestamp (version) on the server.
         */
        public Builder timestamp(final long timestamp) {
            params.put("timestamp", String.valueOf(timestamp));
            return this;
        }

        public Builder lookId(final String lookId) {
            params.put("look_guid", lookId);
            return this;
        }

        /**
         * Milliseconds since the download was requested.
         */
        public Builder duration(final long durationMillis) {
            // Sent as a decimal string, so a step 1500 ms after the tap is sent as "1500".
            params.put("duration", String.valueOf(durationMillis));
            return this;
        }

        /**
         * Whether the user stopped the download.
         */
        public Builder stopped(final boolean stopped) {
            params.put("stopped", yesNo(stopped));
            return this;
        }

        public void send() {
            new YMKDownloadLookEvent(this).log();
        }
    }

    private YMKDownloadLookEvent(final Builder builder) {
        super("YMK_Download_Look", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builder.params);
        // The network status is read when send() builds the event, not when the Builder was
        // created.
        putNetworkStatus(params);
        addCommonParams(params);
    }
}
