package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;

/**
 * Controller of the AI product recommendation camera: the live camera whose shot is prepared for
 * the recommendation upload.
 */
public class AiRecommendCameraCtrl extends LiveCameraCtrl {
    /** Longest side of the picture sent to the recommendation server. */
    static final int MAX_UPLOAD_SIZE = 1024;

    /** Told when the page asks to finish. */
    public interface CameraCtrlListener {
        void onFinishRequested();
    }

    /** The captured frame could not be prepared for the upload. */
    public static final class PreProcessedImageException extends RuntimeException {
        public PreProcessedImageException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public AiRecommendCameraCtrl(FragmentActivity activity, EditorHost editorHost, View rootView, GPUImageCameraView cameraView, CameraCtrlListener listener) {
        super(activity, editorHost, rootView, cameraView, listener::onFinishRequested);
    }

    public Handler handler() {
        return handler;
    }

    public void initCamera() {
        resumePreview();
    }

    @Override
    public void startPreview() {
        resumePreview();
    }

    public boolean canResume() {
        return isSupported();
    }

    public void resetLiveMakeup() {
        onReset();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        onRelease();
    }

    /**
     * The frame scaled so that its longest side is at most MAX_UPLOAD_SIZE; null when it cannot be
     * scaled.
     */
    @Nullable
    public static Bitmap createResultBitmap(LiveMakeupCtrl.CapturedFrame frame) {
        final Bitmap source = frame.bitmap;
        if (source == null || source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return null;
        }
        final int longest = Math.max(source.getWidth(), source.getHeight());
        if (longest <= MAX_UPLOAD_SIZE) {
            return source.copy(Bitmap.Config.ARGB_8888, false);
        }
        final float scale = MAX_UPLOAD_SIZE / (float) longest;
        return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), true);
    }

    /** A plain copy of the frame. */
    public static Bitmap createFallbackBitmap(LiveMakeupCtrl.CapturedFrame frame) {
        if (frame.bitmap == null || frame.bitmap.isRecycled()) {
            throw new PreProcessedImageException("no frame");
        }
        return frame.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
