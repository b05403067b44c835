/*
 * Barcode scanner view. start opens the default camera and installs the frame callback. The
 * preview starts from whichever of start or surfaceCreated comes second, since both the camera and
 * the surface must exist. Each accepted frame is decoded on a single background thread, one at a
 * time, and a found code is posted back to the main thread. stop and onDetachedFromWindow release
 * the camera. The decode executor is shut down on detach and recreated by the next start.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.scanner.barcode.decoder.BarcodeDecoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Barcode scanner view: opens the back camera, feeds preview frames to a BarcodeDecoder off the UI
 * thread and reports the first code found. The preview shows in the view's own surface (a
 * SurfaceView child), once the window has made it. The optional HUD child is a plain framing view.
 */
public class ScannerViewCamera extends FrameLayout implements SurfaceHolder.Callback {

    public interface ScannerEventListener {
        void onScannerStarted(ScannerViewCamera view);

        void onScannerStopped(ScannerViewCamera view);

        void onScannerError(Throwable err);

        void onCodeScanned(String barcode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Not final: onDetachedFromWindow shuts it down and start replaces it, so the scanner can
     * start again after reattaching.
     */
    private ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final SurfaceView previewView;
    private final View hudView;
    @Nullable private ScannerEventListener listener;
    @Nullable private BarcodeDecoder decoder;
    @Nullable private Camera camera;
    /**
     * True while the SurfaceView's surface exists; the preview can only be shown then.
     */
    private boolean surfaceReady;
    /**
     * Set while a frame is decoding; frames that arrive meanwhile are dropped. Volatile because
     * the decode thread clears it and the preview callback reads it.
     */
    private volatile boolean decoding;

    public ScannerViewCamera(Context context) {
        this(context, null);
    }

    public ScannerViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewView = new SurfaceView(context);
        previewView.getHolder().addCallback(this);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hudView = new View(context);
        addView(hudView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHudVisible(boolean visible) {
        hudView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setScannerViewEventListener(@Nullable ScannerEventListener listener) {
        this.listener = listener;
    }

    public void setDecoder(@Nullable BarcodeDecoder decoder) {
        this.decoder = decoder;
    }

    public boolean isStarted() {
        return camera != null;
    }

    /**
     * Throws when no camera can be opened; the caller reports that as a scanner error.
     */
    public void start() {
        if (camera != null) {
            return;
        }
        if (decodeExecutor.isShutdown()) {
            decodeExecutor = Executors.newSingleThreadExecutor();
        }
        // Camera.open() opens the first back-facing camera and returns null when the device has
        // none.
        final Camera cam = Camera.open();
        if (cam == null) {
            throw new IllegalStateException("no camera");
        }
        camera = cam;
        cam.setPreviewCallback(this::onPreviewFrame);
        if (surfaceReady) {
            showPreview(cam);
        }
        if (listener != null) {
            listener.onScannerStarted(this);
        }
    }

    /** The camera previews to the view's surface, which must exist (surfaceCreated). */
    private void showPreview(Camera cam) {
        try {
            cam.setPreviewDisplay(previewView.getHolder());
        } catch (Exception e) {
            Log.e("ScannerViewCamera", "setPreviewDisplay", e);
            if (listener != null) {
                listener.onScannerError(e);
            }
            return;
        }
        cam.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            showPreview(camera);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void stop() {
        // The field is cleared before the release, so frames and decode results that arrive later
        // fail their camera checks and are ignored.
        final Camera cam = camera;
        camera = null;
        if (cam == null) {
            return;
        }
        try {
            cam.setPreviewCallback(null);
            cam.stopPreview();
        } finally {
            // The camera is released even if stopping the preview throws; in that case
            // onScannerStopped is not sent.
            cam.release();
        }
        if (listener != null) {
            listener.onScannerStopped(this);
        }
    }

    private void onPreviewFrame(final byte[] data, final Camera cam) {
        final BarcodeDecoder currentDecoder = decoder;
        // The check cam != camera drops frames from a camera that has since been stopped or
        // replaced.
        if (data == null || currentDecoder == null || decoding || cam != camera) {
            return;
        }
        final Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        // The buffer must hold at least one byte per preview pixel: 640 by 480 needs 307200 bytes.
        // Shorter frames are skipped.
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        // Set before the task is queued, so no second frame is accepted until this one is done.
        decoding = true;
        final int width = size.width;
        final int height = size.height;
        decodeExecutor.execute(() -> {
            final String code;
            try {
                code = currentDecoder.decode(data, width, height);
            } finally {
                // Cleared in finally, so a decoder that throws does not block every later frame.
                decoding = false;
            }
            if (code != null) {
                // The code is delivered only if the scanner is still started when the post runs on
                // the main thread.
                mainHandler.post(() -> {
                    if (camera != null && listener != null) {
                        listener.onCodeScanned(code);
                    }
                });
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // A decode that is still running finishes, but its result is dropped because camera is now
        // null.
        stop();
        decodeExecutor.shutdown();
        super.onDetachedFromWindow();
    }
}
