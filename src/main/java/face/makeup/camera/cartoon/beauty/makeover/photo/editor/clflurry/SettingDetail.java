/*
 * Builds the "Setting_Detail" event from the photo quality and GPS switch; the Builder fills the
 * map and send starts it with startTimed instead of log.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;

import java.util.HashMap;
import java.util.Map;

public class SettingDetail extends FlurryEvent {

    public static final class Builder {

        Map<String, String> properties = new HashMap<>();

        public Builder(PhotoQuality photoQuality, boolean gpsOnOff) {
            // name() gives the enum constant's declared name; a null photoQuality throws here.
            this.properties.put("photoQuality", photoQuality.name());
            // Stored as "true" or "false".
            this.properties.put("gpsOnOff", String.valueOf(gpsOnOff));
        }

        Map<String, String> getProperties () {
            return properties;
        }

        public void send() {
            new SettingDetail(this).startTimed();
        }
    }

    public SettingDetail(Builder builder) {
        super("Setting_Detail");
        this.addCommonParams(builder.getProperties());
    }
}
