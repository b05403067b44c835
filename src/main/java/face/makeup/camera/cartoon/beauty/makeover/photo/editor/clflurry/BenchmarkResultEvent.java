package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/** Submit benchmark result */
public final class BenchmarkResultEvent extends FlurryEvent {

    private BenchmarkResultEvent(final Builder builder) {
        super("YMK_BENCHMARK_RESULT");

        final Map<String, String> params = new HashMap<>();

        params.put("ver", "1");
        params.putAll(builder.params);

        addCommonParams(params);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder getInitialId() {
        return builder();
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();
        /**
         * -1 marks a rate that has not been set. submit treats any negative value as unset, so a
         * negative rate passed in also blocks logging.
         */
        private float gpuFps = -1;
        private float cpuFps = -1;

        {
            // Every builder carries the device manufacturer and model.
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
        }

        public Builder setGpuFps(float gpuFps) {
            this.gpuFps = gpuFps;
            params.put("gpu_fps", Float.toString(gpuFps));
            return this;
        }

        public Builder setCpuFps(float cpuFps) {
            this.cpuFps = cpuFps;
            params.put("cpu_fps", Float.toString(cpuFps));
            return this;
        }

        /** The stored benchmark score, reported once after the benchmark ran. */
        public Builder setScore(float score) {
            params.put("score", Float.toString(score));
            return this;
        }

        public Builder setLevel(int level) {
            params.put("level", Integer.toString(level));
            return this;
        }

        /** 0 when the benchmark completed, -1 when it did not. */
        public Builder resultCode(int resultCode) {
            params.put("result_code", Integer.toString(resultCode));
            return this;
        }

        public Builder resultDetail(String resultDetail) {
            params.put("result_detail", resultDetail);
            return this;
        }

        /** The page a quick launch opened, and where it was started from. */
        public Builder setPageName(String pageName) {
            params.put("page", pageName);
            return this;
        }

        public Builder setSourceName(String sourceName) {
            params.put("source", sourceName);
            return this;
        }

        /** Logs the stored result (score and level); unlike submit it needs no frame rates. */
        public void send() {
            new BenchmarkResultEvent(this).log();
        }

        // Logs only when both frame rates have been set.
        public void submit() {
            if (gpuFps < 0 || cpuFps < 0) {
                return;
            }
            // Example: gpu 30.0 and cpu 12.5 give min_fps "12.5".
            params.put("min_fps", Float.toString(Math.min(gpuFps, cpuFps)));
            new BenchmarkResultEvent(this).log();
        }
    }
}
