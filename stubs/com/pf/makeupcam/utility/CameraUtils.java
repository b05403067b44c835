// Stand-in for the camera library's camera helpers; asks android.hardware.Camera.
package com.pf.makeupcam.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

public final class CameraUtils {
    private CameraUtils() {
    }

    public static void init(Activity activity) {
    }

    public static void prepare(Activity activity) {
        init(activity);
    }

    /** The id of the first camera with the facing (0 back, 1 front), or the first camera, or -1. */
    public static int findCameraId(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /** The info of the first camera with the facing (0 back, 1 front), or null when there is none. */
    public static Camera.CameraInfo findCameraInfo(int facing) {
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return info;
            }
        }
        return null;
    }

    public static int getCameraId(int facing) {
        return findCameraId(facing);
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    public static int getFacing(int cameraId) {
        return getCameraInfo(cameraId).facing;
    }

    public static boolean supportsContinuousPicture(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static boolean supportsAutoFocus(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /** The preview turn for the display rotation (a Surface.ROTATION_* value), as the platform documents it. */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        Camera.CameraInfo info = getCameraInfo(cameraId);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Crops an NV21 frame in place to the rectangle (even-aligned); the crop fills the array's start. */
    public static void cropNV21(byte[] data, int width, int height, Rect rect) {
        int left = rect.left & ~1;
        int top = rect.top & ~1;
        int w = Math.min(rect.width(), width - left) & ~1;
        int h = Math.min(rect.height(), height - top) & ~1;
        if (w <= 0 || h <= 0) {
            return;
        }
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            System.arraycopy(data, (top + y) * width + left, out, y * w, w);
        }
        int uvSrc = width * height;
        int uvDst = w * h;
        for (int y = 0; y < h / 2; y++) {
            System.arraycopy(data, uvSrc + (top / 2 + y) * width + left, out, uvDst + y * w, w);
        }
        System.arraycopy(out, 0, data, 0, out.length);
    }

    /** mode 1 estimates video, mode 0 a still shot (which runs at half the rate). */
    public static LiveMakeupBenchmark.Result estimateBenchmark(int mode, float benchmarkFps, float area) {
        float fps = LiveMakeupBenchmark.estimateFps(benchmarkFps, area);
        if (mode == 0 && fps > 0) {
            fps /= 2;
        }
        int side = (int) Math.sqrt(Math.max(area, 0));
        return new LiveMakeupBenchmark.Result(side, side, fps);
    }

    /** A score of 0..100 from the estimated frame rate (30 fps or more scores 100). */
    public static float toScore(LiveMakeupBenchmark.Result result) {
        return Math.max(0, Math.min(100, result.fps / 30f * 100f));
    }
}
