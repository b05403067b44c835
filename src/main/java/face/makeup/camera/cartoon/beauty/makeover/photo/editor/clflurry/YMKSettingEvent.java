/*
 * Reports settings page operations as YMK_Setting, version "1". The Builder keeps only the
 * operation, and send() turns it into the parameter map through operationParams, passes that to
 * addCommonParams and calls log().
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

/**
 * YMK_Setting: operations on the settings pages.
 */
public class YMKSettingEvent extends FlurryEvent {
    public enum Operation {
        SHOW("show"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final Operation operation;

        public Builder(final Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKSettingEvent(this).log();
        }
    }

    private YMKSettingEvent(final Builder builder) {
        super("YMK_Setting", "1");
        addCommonParams(operationParams(builder.operation.name));
    }
}
