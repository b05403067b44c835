package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.scanner.barcode.decoder.BarcodeDecoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Barcode scanner view: opens the back camera, feeds preview frames to a BarcodeDecoder off the UI
 * thread and reports the first code found. The optional HUD child is a plain framing view.
 */
public class ScannerViewCamera extends FrameLayout {

    public interface ScannerEventListener {
        void onScannerStarted(ScannerViewCamera view);

        void onScannerStopped(ScannerViewCamera view);

        void onScannerError(Throwable err);

        void onCodeScanned(String barcode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final View hudView;
    @Nullable private ScannerEventListener listener;
    @Nullable private BarcodeDecoder decoder;
    @Nullable private Camera camera;
    private SurfaceTexture previewTexture;
    private volatile boolean decoding;

    public ScannerViewCamera(Context context) {
        this(context, null);
    }

    public ScannerViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        final Camera cam = Camera.open();
        if (cam == null) {
            throw new IllegalStateException("no camera");
        }
        camera = cam;
        try {
            previewTexture = new SurfaceTexture(0);
            cam.setPreviewTexture(previewTexture);
        } catch (Exception e) {
            Log.e("ScannerViewCamera", "setPreviewTexture", e);
        }
        cam.setPreviewCallback(this::onPreviewFrame);
        cam.startPreview();
        if (listener != null) {
            listener.onScannerStarted(this);
        }
    }

    public void stop() {
        final Camera cam = camera;
        camera = null;
        if (cam == null) {
            return;
        }
        try {
            cam.setPreviewCallback(null);
            cam.stopPreview();
        } finally {
            cam.release();
        }
        if (listener != null) {
            listener.onScannerStopped(this);
        }
    }

    private void onPreviewFrame(final byte[] data, final Camera cam) {
        final BarcodeDecoder currentDecoder = decoder;
        if (data == null || currentDecoder == null || decoding || cam != camera) {
            return;
        }
        final Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        if (size == null || data.length < size.width * size.height) {
            return;
        }
        decoding = true;
        final int width = size.width;
        final int height = size.height;
        decodeExecutor.execute(() -> {
            final String code;
            try {
                code = currentDecoder.decode(data, width, height);
            } finally {
                decoding = false;
            }
            if (code != null) {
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
        stop();
        super.onDetachedFromWindow();
    }
}
