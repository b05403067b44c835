package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.makeupcam.camera.GPUImageCameraView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;

/**
 * Controller of the foundation shade finder camera: the live camera opened on the foundation
 * panel. The page closes through the close listener.
 */
public class ShadeFinderCameraCtrl extends LiveCameraCtrl {
    /** Request code of the GPU benchmark started before the first live preview. */
    public static final int REQUEST_GPU_BENCHMARK = 999;

    /** Told when the shade finder page should close. */
    public interface CameraCloseListener {
        void onClose();
    }

    public ShadeFinderCameraCtrl(FragmentActivity activity, EditorHost editorHost, View rootView, GPUImageCameraView cameraView, CameraCloseListener closeListener) {
        super(activity, editorHost, rootView, cameraView, closeListener::onClose);
    }

    public void setUp() {
        initialize();
    }

    public boolean hasPermissions() {
        return isSupported();
    }

    /** Runs the GPU benchmark once per install; the live preview waits for its result. */
    public void runGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.isGpuBenchmarked()) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), REQUEST_GPU_BENCHMARK);
    }

    public void stopCamera() {
        onPause();
    }
}
