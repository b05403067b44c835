/*
 * Logs "YMK_Rating_Card" with version "2" and an operation label. Each Operation constant
 * overrides getLabel, so Show is sent as "show" and Rate as "rate".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

public class YMKRatingCardEvent extends FlurryEvent {
    public enum Operation {
        Show {
            @Override
            public String getLabel() {
                return "show";
            }
        },
        Rate {
            @Override
            public String getLabel() {
                return "rate";
            }
        },
        ;

        public abstract String getLabel();
    }

    public YMKRatingCardEvent(Operation operation) {
        super("YMK_Rating_Card");

        Map<String, String> map = FlurryEvent.createVersionOperationParams("2", operation.getLabel());
        addCommonParams(map);
    }
}
