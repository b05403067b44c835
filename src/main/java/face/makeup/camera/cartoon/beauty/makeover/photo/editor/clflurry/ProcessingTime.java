/*
 * Collects image-processing timings for the "YMK_Processing_Time" event, version "1". Its Builder
 * holds string properties seeded with device manufacturer and model, takes chained setters for
 * look, mode, fps, resolution, facing and three processing times, and send creates the private
 * event and logs it. Setters can be called in any order; a repeated key keeps the last value.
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

public final class ProcessingTime extends FlurryEvent {

    public static final class Builder {
        /**
         * Synchronized wrapper, so single puts from several threads do not corrupt the map.
         */
        private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
        /**
         * US symbols fix the decimal point to "."; with pattern "0.0", 0.04f is written "0.0" and
         * 12.0f "12.0".
         */
        private final DecimalFormat decimalFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));

        public Builder() {
            this.properties.put("manufacturer", Build.MANUFACTURER);
            this.properties.put("model", Build.MODEL);

            // Rounding is HALF_UP rather than DecimalFormat's default HALF_EVEN.
            this.decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        }

        public ProcessingTime.Builder setLookGuid(String lookGuid) {
            this.properties.put("look_guid", lookGuid);
            return this;
        }

        public ProcessingTime.Builder setPhotoMode() {
            // "photo" is the only mode value this builder can set, since setMode is private.
            setMode("photo");
            return this;
        }

        private void setMode(String str) {
            this.properties.put("mode", str);
        }

        public ProcessingTime.Builder setFps(float fps) {
            this.properties.put("fps", this.decimalFormat.format(fps));
            return this;
        }

        public ProcessingTime.Builder setResolution(int width, int height) {
            this.properties.put("res_width", Integer.toString(width));
            this.properties.put("res_height", Integer.toString(height));
            return this;
        }

        public ProcessingTime.Builder setFacing(boolean isBackFacing) {
            this.properties.put("facing", isBackFacing ? "back" : "front");
            return this;
        }

        public ProcessingTime.Builder setProcessingTime(float procTime) {
            this.properties.put("processing_time", this.decimalFormat.format(procTime));
            return this;
        }

        public ProcessingTime.Builder setGpuProcessingTime(float procTime) {
            this.properties.put("gpu_processing_time", this.decimalFormat.format(procTime));
            return this;
        }

        public ProcessingTime.Builder setCpuProcessingTime(float procTime) {
            this.properties.put("cpu_processing_time", this.decimalFormat.format(procTime));
            return this;
        }

        public void send() {
            new ProcessingTime(this).log();
        }
    }

    private ProcessingTime(ProcessingTime.Builder builder) {
        super("YMK_Processing_Time", "1");
        Map<String, String> versionParams = this.versionParams();
        // Builder entries overwrite any same-named version parameter.
        versionParams.putAll(builder.properties);
        addCommonParams(versionParams);
    }
}
