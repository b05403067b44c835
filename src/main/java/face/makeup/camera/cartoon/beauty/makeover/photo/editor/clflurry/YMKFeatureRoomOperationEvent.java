package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_FeatureRoom_Operation: operations inside an editing feature room (the room's panel). The
 * room last entered is static and is sent with every operation. Entering a room is reported once
 * the room is ready, through {@link #sendPending()}.
 */
public class YMKFeatureRoomOperationEvent extends FlurryEvent {
    public enum Operation {
        ENTER("enter"),
        CHANGE_TAB("change_tab"),
        INTENSITY("intensity"),
        FINETUNE("finetune"),
        UNFOLD("unfold"),
        FAVORITE("favorite"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private static String feature = "";
    private static boolean enterPending = false;

    /**
     * Remembers the feature room entered; its ENTER operation waits for {@link #sendPending()}.
     */
    public static synchronized void reportFeature(final String featureName) {
        feature = featureName;
        enterPending = true;
    }

    /**
     * Sends the ENTER operation of the room last reported, once.
     */
    public static synchronized void sendPending() {
        if (enterPending) {
            enterPending = false;
            new Builder(Operation.ENTER).send();
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Operation operation) {
            params.put("operation", operation.name);
        }

        /**
         * The name of the tab chosen inside the room.
         */
        public Builder setFeatureName(final String featureName) {
            params.put("feature_tab", featureName);
            return this;
        }

        public Builder featureTab(final String featureTab) {
            return setFeatureName(featureTab);
        }

        public void send() {
            new YMKFeatureRoomOperationEvent(params).log();
        }
    }

    /**
     * An operation with no more than its name.
     */
    public static class Event extends YMKFeatureRoomOperationEvent {
        public Event(final Operation operation) {
            super(new Builder(operation).params);
        }
    }

    private YMKFeatureRoomOperationEvent(final Map<String, String> builderParams) {
        super("YMK_FeatureRoom_Operation", "1");
        final Map<String, String> params = versionParams();
        params.putAll(builderParams);
        params.put("feature", feature);
        addCommonParams(params);
    }
}
