/*
 * Logs a YMK_watermark event for a remove or reappear operation. WatermarkBuilder holds the
 * Operation, and send() builds the private event, which passes ver "2" and the operation name to
 * createVersionOperationParams before logging.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

/**
 * YMK_watermark
 */
public class YMKWatermarkEvent extends FlurryEvent {
    private YMKWatermarkEvent(final WatermarkBuilder builder) {
        super("YMK_watermark");
        addCommonParams(createVersionOperationParams("2", builder.operation.getName()));
    }

    public enum Operation {
        REMOVE("remove"),
        REAPPEAR("reappear");

        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    public static final class WatermarkBuilder {
        private final Operation operation;

        public WatermarkBuilder(final Operation operation) {
            this.operation = operation;
        }

        public void send() {
            // Each call logs a separate event, so one builder can report the same operation more
            // than once.
            new YMKWatermarkEvent(this).log();
        }
    }
}
