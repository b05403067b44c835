/*
 * Collects camera performance figures for the "YMK_MakeupCam_FPS" event, version "4". A Builder
 * gathers string properties through chained setters, starting with device manufacturer and model,
 * and send builds the private event from them and logs it; the constructor is private, so send is
 * the only way in. Every float measurement goes through one shared formatter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.os.Build;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MakeupCamFps extends FlurryEvent {

    public static final class Builder {
        /**
         * Each individual put is synchronized, so setters may be called from different threads;
         * setting a key twice keeps the last value.
         */
        private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
        /**
         * Locale.US keeps "." as the decimal separator whatever the device locale; the pattern
         * gives exactly one fraction digit, so 29.96f becomes "30.0".
         */
        private final DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

        public Builder() {
            this.properties.put("manufacturer", Build.MANUFACTURER);
            this.properties.put("model", Build.MODEL);

            // HALF_UP rounds ties away from zero instead of DecimalFormat's default HALF_EVEN.
            this.decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        public Builder setLookGuid(String lookGuid) {
            this.properties.put("look_guid", lookGuid);
            return this;
        }

        public Builder setPhotoMode() {
            setMode("photo");
            return this;
        }

        private void setMode(String str) {
            this.properties.put("mode", str);
        }

        public Builder setFps(float fps) {
            this.properties.put("fps", this.decimalFormat.format(fps));
            return this;
        }

        public Builder setResolution(int width, int height) {
            this.properties.put("res_width", Integer.toString(width));
            this.properties.put("res_height", Integer.toString(height));
            return this;
        }

        public Builder setFacing(boolean isBackFacing) {
            this.properties.put("facing", isBackFacing ? "back" : "front");
            return this;
        }

        public Builder setProcessingTime(float procTime) {
            this.properties.put("processing_time", this.decimalFormat.format(procTime));
            return this;
        }

        public Builder setGpuProcessingTime(float procTime) {
            this.properties.put("gpu_processing_time", this.decimalFormat.format(procTime));
            return this;
        }

        public Builder setCpuProcessingTime(float procTime) {
            this.properties.put("cpu_processing_time", this.decimalFormat.format(procTime));
            return this;
        }

        public void send() {
            new MakeupCamFps(this).log();
        }
    }

    private MakeupCamFps(Builder builder) {
        super("YMK_MakeupCam_FPS", "4");

        Map<String, String> versionParams = this.versionParams();
        // Builder entries are copied over the version parameters, so they win on any clashing key.
        versionParams.putAll(builder.properties);
        addCommonParams(versionParams);
    }
}
