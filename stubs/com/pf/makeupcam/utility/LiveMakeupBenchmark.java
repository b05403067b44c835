// Stand-in for the camera library's live makeup benchmark (picks a preview size and estimates its frame rate).
package com.pf.makeupcam.utility;

import android.content.res.Resources;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import com.pf.pfcamera.camera.CameraSize;
import com.pf.pfcamera.camera.Size;
import com.pf.pfcamera.model.PreviewSize;

import java.util.List;

public final class LiveMakeupBenchmark {
    private LiveMakeupBenchmark() {
    }

    /** Preview sizes the encoder takes. */
    public enum EncodingProfile {
        VGA(640, 480), HD(1280, 720), FULL_HD(1920, 1080);

        public final int width;
        public final int height;

        EncodingProfile(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Result {
        public final PreviewSize previewSize;
        public final PreviewSize size;
        public final float estimatedFps;
        public final float fps;
        public final int videoBitRate;
        public final int bitRate;

        Result(int width, int height, float fps) {
            this.previewSize = new PreviewSize(width, height);
            this.size = previewSize;
            this.estimatedFps = fps;
            this.fps = fps;
            this.videoBitRate = bitRate(width, height, fps);
            this.bitRate = videoBitRate;
        }
    }

    public static class BenchmarkInfo extends Result {
        public final CameraSize size;

        BenchmarkInfo(int width, int height, float fps) {
            super(width, height, fps);
            this.size = new CameraSize(width, height);
        }
    }

    public static class BenchmarkResult {
        public final Size previewSize;
        public final float estimatedFps;
        public final int bitRate;

        BenchmarkResult(int width, int height, float fps) {
            this.previewSize = new Size(width, height);
            this.estimatedFps = fps;
            this.bitRate = bitRate(width, height, fps);
        }
    }

    /** Bits a second for a plain 0.1 bit-a-pixel encode; 0 when the frame rate is unknown. */
    static int bitRate(int width, int height, float fps) {
        return fps <= 0 ? 0 : (int) (width * height * fps * 0.1f);
    }

    /**
     * The frame rate the device reaches at a size: the benchmark frame rate measured at 1280x720,
     * scaled by the pixel count. A benchmark of 0 or less means unknown (-1).
     */
    static float estimateFps(float benchmarkFps, float area) {
        if (benchmarkFps <= 0 || area <= 0) {
            return -1;
        }
        return benchmarkFps * (1280f * 720f) / area;
    }

    /**
     * The largest size with at most the given pixel count (the smallest when none fits), one of
     * the screen's shape when one fits: a phone's preview fills its screen.
     */
    static Camera.Size pick(List<Camera.Size> sizes, float maxArea) {
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size s : sizes) {
            long area = (long) s.width * s.height;
            if (smallest == null || area < (long) smallest.width * smallest.height) {
                smallest = s;
            }
            if (area <= maxArea && (best == null || screenShaped(s) && !screenShaped(best)
                    || screenShaped(s) == screenShaped(best) && area > (long) best.width * best.height)) {
                best = s;
            }
        }
        return best != null ? best : smallest;
    }

    /** Whether the size's long side over its short side is within 0.1 of the screen's. */
    static boolean screenShaped(Camera.Size size) {
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        float shape = (float) Math.max(screen.widthPixels, screen.heightPixels) / Math.min(screen.widthPixels, screen.heightPixels);
        return Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - shape) < 0.1f;
    }

    public static BenchmarkInfo selectPreviewSize(List<Camera.Size> sizes, float benchmarkFps, float maxArea, float targetFps) {
        Camera.Size s = pick(sizes, maxArea);
        int w = s == null ? 640 : s.width;
        int h = s == null ? 480 : s.height;
        return new BenchmarkInfo(w, h, estimateFps(benchmarkFps, (float) w * h));
    }

    public static BenchmarkResult select(List<Camera.Size> sizes, float benchmarkFps, float maxArea, float targetFps) {
        Camera.Size s = pick(sizes, maxArea);
        int w = s == null ? 640 : s.width;
        int h = s == null ? 480 : s.height;
        return new BenchmarkResult(w, h, estimateFps(benchmarkFps, (float) w * h));
    }

    public static Result choosePreviewSize(List<Camera.Size> sizes, float benchmarkFps, float maxArea, float targetFps) {
        return selectPreviewSize(sizes, benchmarkFps, maxArea, targetFps);
    }
}
