/*
 * Logs operations on the acne diagnosis page in three steps. of() starts a Builder with the
 * operation, the optional setters add product, routine and duration values, and send() builds the
 * event and logs it. Each event also carries the source and source id last given to setSource,
 * which are static and shared by every event until replaced.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Acne_Diagnostic: operations on the acne diagnosis result page. The source is static, like
 * the acne camera's.
 */
public class YMKAcneDiagnosticEvent extends FlurryEvent {
    public enum Source {
        SKINCARE_PREVIEW("skincare_preview"),
        SKIN_DIARY_BUTTON("skin_diary_button"),
        SKIN_DIARY_RING("skin_diary_ring"),
        ;

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Static, so setSource must run before the page sends its events; events sent before any
     * setSource carry no source key.
     */
    private static Source source = null;
    private static String sourceId = null;

    /**
     * Collects the optional values; send() logs them.
     */
    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * Package-private, so code outside this package starts a builder only through of().
         */
        Builder(final String operation) {
            params.put("operation", operation);
        }

        public Builder productId(final String productId) {
            params.put("product_id", productId);
            return this;
        }

        /**
         * Converted with String.valueOf, so 42L is sent as "42", the same as productId("42").
         */
        public Builder productId(final long productId) {
            return productId(String.valueOf(productId));
        }

        public Builder routineId(final String routineId) {
            params.put("routine_id", routineId);
            return this;
        }

        public Builder routineId(final long routineId) {
            return routineId(String.valueOf(routineId));
        }

        /**
         * The diagnosis time in ms.
         */
        public Builder duration(final long durationMillis) {
            params.put("duration", String.valueOf(durationMillis));
            return this;
        }

        /**
         * Each call builds a new event from the builder's map, so calling send twice logs two
         * events with the same params.
         */
        public void send() {
            new YMKAcneDiagnosticEvent(this).log();
        }
    }

    private YMKAcneDiagnosticEvent(final Builder builder) {
        super("YMK_Acne_Diagnostic", "1");
        final Map<String, String> params = versionParams();
        // Builder keys go in after the version params and before source and source_id, so a
        // builder key of the same name would be replaced by those two.
        params.putAll(builder.params);
        // A null source adds no "source" key, while source_id below is put whatever its value.
        if (source != null) {
            params.put("source", source.getName());
        }
        params.put("source_id", sourceId);
        addCommonParams(params);
    }

    public static Builder of(final String operation) {
        return new Builder(operation);
    }

    public static void setSource(final Source source, final String sourceId) {
        YMKAcneDiagnosticEvent.source = source;
        YMKAcneDiagnosticEvent.sourceId = sourceId;
    }
}
