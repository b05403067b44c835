/*
 * Logs a YMK_Launcher event for a launcher tile or button. The Builder only holds the tile type
 * and the operation, and send() builds the event. The private constructor starts from the
 * operation parameters for the operation's name, adds the tile type and the common parameters, and
 * logs the event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Launcher: a launcher tile or button used.
 */
public class YMKLauncherEvent extends FlurryEvent {
    public enum TileType {
        CAM("cam"),
        BACK("back"),
        ;

        private final String name;

        TileType(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        SHOW("show"),
        CLICK("click"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final TileType tileType;
        private final Operation operation;

        public Builder(final TileType tileType, final Operation operation) {
            this.tileType = tileType;
            this.operation = operation;
        }

        public void send() {
            new YMKLauncherEvent(this).log();
        }
    }

    private YMKLauncherEvent(final Builder builder) {
        super("YMK_Launcher", "1");
        final Map<String, String> params = operationParams(builder.operation.name);
        // Both values are lowercase event names, for example "cam" with "click".
        params.put("tile_type", builder.tileType.name);
        addCommonParams(params);
    }
}
