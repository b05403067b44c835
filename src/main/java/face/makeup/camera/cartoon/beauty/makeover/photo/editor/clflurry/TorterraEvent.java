/*
 * Builds the "YMK_torterra" event, version "4", through a Builder. The Builder constructor seeds
 * launch, size1 and user_idfa_limited from YMKTorterraProvider, optional setters add accuracy,
 * availability and two colors, and send wraps the map in the private event and logs it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat.YMKTorterraProvider;

import java.util.HashMap;
import java.util.Map;

public class TorterraEvent extends FlurryEvent {

    public static final class Builder {

        private final Map<String, String> properties = new HashMap<>();

        public Builder() {
            this.properties.put("launch", "yes");
            // size1 takes the macAddress field of the YMKTorterraProvider.LazyInitInfo singleton,
            // read when the Builder is made.
            this.properties.put("size1", YMKTorterraProvider.LazyInitInfo.INSTANCE.macAddress);
            this.properties.put("ver", "4");
            this.properties.put("user_idfa_limited", YMKTorterraProvider.getAdTrackingLimited());
        }

        public TorterraEvent.Builder setAccuracy(String accuracy) {
            this.properties.put("accuracy", accuracy);
            return this;
        }

        public TorterraEvent.Builder setAvailable(boolean isAvailable) {
            // Uses the base class's yesNo helper rather than String.valueOf.
            this.properties.put("available", yesNo(isAvailable));
            return this;
        }

        public TorterraEvent.Builder setColor1(String color1) {
            this.properties.put("color1", color1);
            return this;
        }

        public TorterraEvent.Builder setColor2(String color2) {
            this.properties.put("color2", color2);
            return this;
        }

        Map<String, String> getProperties() {
            return properties;
        }

        public void send() {
            new TorterraEvent(this).log();
        }
    }

    private TorterraEvent(Builder builder) {
        super("YMK_torterra");
        this.addCommonParams(builder.getProperties());
    }
}
