/*
 * Records this device's camera benchmark and then closes with RESULT_OK. onCreate shows the splash
 * layout and hands the work to Globals.execute. That task looks the device up through
 * CloudBenchmark.getResult2 and writes the benchmark, frame size and preview resolution into
 * QuickLaunchPreferenceHelper.Benchmark. It marks the benchmark completed, then posts setResult
 * and finish through Globals.runOnUiThread. Each of the three nested value types takes its values
 * from a chained builder and holds them in final fields; onCreate builds none of them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.os.Bundle;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CloudBenchmark;

import w.FrameSize;
import w.Resolution;

/**
 * Decides the camera quality of this device before a live camera opens (started for result with
 * "TRIGGER_SOURCE", a {@link Source} ordinal). The live renderer is not part of this build, so
 * nothing is rendered: the device's entry in the bundled benchmark table is recorded when there
 * is one, and otherwise the device is recorded as measured at 0 fps (the lowest quality). Returns
 * RESULT_OK once a result is stored.
 */
public class GpuBenchmarkActivity extends BaseFragmentActivity {

    /** Who asked for the benchmark; sent as its ordinal. */
    public enum Source {
        CAMERA
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Everything from the lookup to finish runs inside this task, so the splash layout stays
        // on screen until the result is set.
        Globals.execute(() -> {
            final CloudBenchmark.BenchmarkResult found = CloudBenchmark.getResult2();
            if (found != null) {
                final CloudBenchmark.DeviceModelFps model = found.model;
                // The source is written only when an entry is found; on the null branch whatever
                // source was stored before is left as it was.
                QuickLaunchPreferenceHelper.Benchmark.setSource(found.source);
                // The entry's width and height become the benchmark resolution, followed by its
                // CPU rate and then its overall fps, in that argument order.
                QuickLaunchPreferenceHelper.Benchmark.setBenchmark(new Resolution(model.res_width, model.res_height), model.cpu_fps, model.fps);
            } else {
                // No resolution, and 0 for both rates.
                QuickLaunchPreferenceHelper.Benchmark.setBenchmark(null, 0f, 0f);
            }
            // The size measured at: the device's entry, or the lowest quality (640x480).
            final int width = found != null ? found.model.res_width : 640;
            final int height = found != null ? found.model.res_height : 480;
            // Frame size and preview resolution always get the same pair: an entry of 1280x720
            // stores 1280x720 in both.
            QuickLaunchPreferenceHelper.Benchmark.setFrameSize(new FrameSize(width, height));
            QuickLaunchPreferenceHelper.Benchmark.setPreviewResolution(new Resolution(width, height));
            // Completion is marked last, after every value above has been written.
            QuickLaunchPreferenceHelper.Benchmark.markCompleted();
            // setResult and finish are activity calls, so they go through Globals.runOnUiThread;
            // the caller gets RESULT_OK only after markCompleted has run.
            Globals.runOnUiThread(() -> {
                setResult(RESULT_OK);
                finish();
            });
        });
    }

    /** A benchmark taken at a preview size, with video and still-shot scores. */
    public static final class Result {
        public final Resolution previewSize;
        public final FrameSize frameSize;
        public final float cpuFps;
        public final float gpuFps;
        public final float videoScore;
        public final float shotScore;
        public final float cpuScore;
        public final float gpuScore;

        /**
         * Copies each builder field once; fields the builder never set stay null for the two sizes
         * and 0f for the rates and scores.
         */
        private Result(Builder b) {
            previewSize = b.previewSize;
            frameSize = b.frameSize;
            cpuFps = b.cpuFps;
            gpuFps = b.gpuFps;
            videoScore = b.videoScore;
            shotScore = b.shotScore;
            cpuScore = b.cpuScore;
            gpuScore = b.gpuScore;
        }

        /**
         * Every setter stores one value and returns the same builder, so calls chain; calling a
         * setter again overwrites its value.
         */
        public static final class Builder {
            private Resolution previewSize;
            private FrameSize frameSize;
            private float cpuFps;
            private float gpuFps;
            private float videoScore;
            private float shotScore;
            private float cpuScore;
            private float gpuScore;

            public Builder previewSize(Resolution size) {
                previewSize = size;
                return this;
            }

            public Builder frameSize(FrameSize size) {
                frameSize = size;
                return this;
            }

            public Builder cpuFps(float fps) {
                cpuFps = fps;
                return this;
            }

            public Builder gpuFps(float fps) {
                gpuFps = fps;
                return this;
            }

            public Builder videoScore(float score) {
                videoScore = score;
                return this;
            }

            public Builder shotScore(float score) {
                shotScore = score;
                return this;
            }

            public Builder cpuScore(float score) {
                cpuScore = score;
                return this;
            }

            public Builder gpuScore(float score) {
                gpuScore = score;
                return this;
            }

            /**
             * Each call makes a new Result from the builder's current values, so later setter
             * calls leave earlier Results unchanged; the Resolution and FrameSize objects are
             * shared, not copied.
             */
            public Result build() {
                return new Result(this);
            }
        }
    }

    /** A benchmark taken at a resolution, with front and back camera scores. */
    public static final class BenchmarkResult {
        public final Resolution resolution;
        public final float cpuFps;
        public final float gpuFps;
        public final float frontScore;
        public final float backScore;

        /**
         * Same copy-once rule as Result: an unset resolution stays null and unset rates and scores
         * stay 0f.
         */
        private BenchmarkResult(Builder b) {
            resolution = b.resolution;
            cpuFps = b.cpuFps;
            gpuFps = b.gpuFps;
            frontScore = b.frontScore;
            backScore = b.backScore;
        }

        public static final class Builder {
            private Resolution resolution;
            private float cpuFps;
            private float gpuFps;
            private float frontScore;
            private float backScore;

            public Builder setResolution(Resolution value) {
                resolution = value;
                return this;
            }

            public Builder setCpuFps(float value) {
                cpuFps = value;
                return this;
            }

            public Builder setGpuFps(float value) {
                gpuFps = value;
                return this;
            }

            public Builder setFrontScore(float value) {
                frontScore = value;
                return this;
            }

            public Builder setBackScore(float value) {
                backScore = value;
                return this;
            }

            /**
             * Each call gives a new BenchmarkResult, and the builder stays usable for further
             * builds.
             */
            public BenchmarkResult build() {
                return new BenchmarkResult(this);
            }
        }
    }

    /** A benchmark taken at a frame size, with CPU and GPU scores. */
    public static final class BenchmarkData {
        public final FrameSize frameSize;
        public final float cpuFps;
        public final float gpuFps;
        public final float cpuScore;
        public final float gpuScore;

        /**
         * An unset frame size stays null; unset rates and scores stay 0f.
         */
        private BenchmarkData(Builder b) {
            frameSize = b.frameSize;
            cpuFps = b.cpuFps;
            gpuFps = b.gpuFps;
            cpuScore = b.cpuScore;
            gpuScore = b.gpuScore;
        }

        public static final class Builder {
            private FrameSize frameSize;
            private float cpuFps;
            private float gpuFps;
            private float cpuScore;
            private float gpuScore;

            public Builder setFrameSize(FrameSize value) {
                frameSize = value;
                return this;
            }

            public Builder setCpuFps(float value) {
                cpuFps = value;
                return this;
            }

            public Builder setGpuFps(float value) {
                gpuFps = value;
                return this;
            }

            public Builder setCpuScore(float value) {
                cpuScore = value;
                return this;
            }

            public Builder setGpuScore(float value) {
                gpuScore = value;
                return this;
            }

            /**
             * As with the other builders, repeated calls give independent objects holding the
             * values set so far.
             */
            public BenchmarkData build() {
                return new BenchmarkData(this);
            }
        }
    }
}
