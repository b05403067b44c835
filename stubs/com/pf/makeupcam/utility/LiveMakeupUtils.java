// Stand-in for the camera library's live makeup helpers; the same work as CameraUtils.
package com.pf.makeupcam.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;

public final class LiveMakeupUtils {
    private LiveMakeupUtils() {
    }

    public static void init(Activity activity) {
        CameraUtils.init(activity);
    }

    /** The camera of the activity is about to open. */
    public static void onCameraOpening(Activity activity) {
        init(activity);
    }

    /** The camera of the activity has been asked to close; the stand-in keeps nothing to release. */
    public static void onCameraClosing(Activity activity) {
    }

    /** Flash is offered on a back camera whose parameters list the "on" flash mode. */
    public static boolean isFlashSupported(boolean facingBack, Camera.Parameters parameters) {
        java.util.List<String> modes = parameters.getSupportedFlashModes();
        return facingBack && modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
    }

    public static int findCameraId(int facing) {
        return CameraUtils.findCameraId(facing);
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        return CameraUtils.getCameraInfo(cameraId);
    }

    public static int getFacing(int cameraId) {
        return CameraUtils.getFacing(cameraId);
    }

    public static boolean supportsContinuousPicture(Camera.Parameters parameters) {
        return CameraUtils.supportsContinuousPicture(parameters);
    }

    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        return CameraUtils.supportsAutoFocus(parameters);
    }

    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        return CameraUtils.getDisplayOrientation(displayRotation, cameraId);
    }

    public static void cropNV21(byte[] data, int width, int height, Rect rect) {
        CameraUtils.cropNV21(data, width, height, rect);
    }

    public static LiveMakeupBenchmark.BenchmarkResult estimate(int mode, float benchmarkFps, float area) {
        LiveMakeupBenchmark.Result r = CameraUtils.estimateBenchmark(mode, benchmarkFps, area);
        return new LiveMakeupBenchmark.BenchmarkResult(r.previewSize.width, r.previewSize.height, r.fps);
    }

    public static LiveMakeupBenchmark.BenchmarkInfo estimateBenchmark(int mode, float benchmarkFps, float area) {
        LiveMakeupBenchmark.Result r = CameraUtils.estimateBenchmark(mode, benchmarkFps, area);
        return new LiveMakeupBenchmark.BenchmarkInfo(r.previewSize.width, r.previewSize.height, r.fps);
    }

    public static float toScore(LiveMakeupBenchmark.BenchmarkResult result) {
        return Math.max(0, Math.min(100, result.estimatedFps / 30f * 100f));
    }
}
