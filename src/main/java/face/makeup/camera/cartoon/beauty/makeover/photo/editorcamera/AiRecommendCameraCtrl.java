/*
 * Runs the AI product recommendation camera on top of LiveCameraCtrl as one Rx chain per step. A
 * capture tap builds a bitmap from the captured frame on the io scheduler and shows it in
 * AiRecommendPreviewDialog. On confirm, the bitmap is written as a JPEG to the cache, uploaded,
 * and the recommend request is sent with the uploaded URL; the response goes into
 * AiRecommendHelper and a ProductPanel replaces the panel container. Every chain is added to one
 * CompositeDisposable, which release clears together with the handler's pending posts. Failures of
 * either chain end in one alert whose text depends on the exception type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseParser;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.AiUploadRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RecommendRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ProductPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit.AiRecommendHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.AiRecommendPreviewDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import w.dialogs.AlertDialog;

/**
 * Controller of the AI product recommendation camera: the live camera whose shot is prepared for
 * the recommendation upload. The shot is previewed; once confirmed it is uploaded, the server's
 * products for it are fetched and shown in the product panel.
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
    /**
     * Holds the capture and recommend chains; clear() disposes them without closing the container,
     * so later chains can still be added.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public AiRecommendCameraCtrl(FragmentActivity activity, EditorHost editorHost, View rootView, GPUImageCameraView cameraView, CameraCtrlListener listener) {
        // The superclass's back handler calls listener.onFinishRequested.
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
        disposables.clear();
        onRelease();
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        activity.findViewById(R.id.capture_button).setOnClickListener(v -> takePhoto());
    }

    /** Captures the live frame and shows it prepared for the upload. */
    private void takePhoto() {
        // The capture result itself is not used; the bitmap is built from
        // LiveMakeupCtrl.getCapturedFrame() on the io scheduler, and the preview or error is shown
        // on the main thread.
        getCamera().getLiveMakeupCtrl().capture(result -> disposables.add(
                Single.fromCallable(new TakePhotoCallable(LiveMakeupCtrl.getCapturedFrame()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showPreview, this::showError)), false, false, null);
    }

    private void showPreview(Bitmap photo) {
        final AiRecommendPreviewDialog dialog = new AiRecommendPreviewDialog(activity);
        dialog.setPreviewImage(photo);
        // Nothing is uploaded unless the user confirms; cancel just closes the dialog, so another
        // shot can be taken.
        dialog.setCallback(new AiRecommendPreviewDialog.PreviewCallback() {
            @Override
            public void onConfirm() {
                recommend(photo);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /** Uploads the photo, then asks for the products recommended for the uploaded picture. */
    private void recommend(Bitmap photo) {
        // Uses a fixed name in the cache directory, so each recommendation overwrites the previous
        // file.
        final File file = new File(activity.getCacheDir(), "ai_recommend.jpg");
        // The JPEG (quality 90) is written inside fromCallable, so with subscribeOn(io) the disk
        // work stays off the main thread; try-with-resources closes the stream even if compress
        // throws.
        disposables.add(Single.fromCallable(() -> {
            try (OutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file;
        }).flatMap(f -> NetworkCache.newRequestBuilder(AiUploadRequests.createUploadRequest(f), AiUploadRequests.getResponseParser())
                .submit(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io()))
                .flatMap(upload -> NetworkCache.newRequestBuilder(RecommendRequests.createRecommendRequest(upload.getUrl(), false), PRODUCTS_PARSER)
                        .submit(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                        .map(products -> {
                            // Puts the uploaded picture's URL on the response, so the stored
                            // products carry the photo they were computed for.
                            products.photoDownloadUrl = upload.getUrl();
                            return products;
                        }))
                .subscribeOn(Schedulers.io())
                .doFinally(new DeleteFileAction(file))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showProducts, this::showError));
    }

    /** The GetAIRecommendProducts answer: the photo's products and colours. */
    private static final ResponseParser<AiRecommendHelper.PerfectColorModeResponse> PRODUCTS_PARSER =
            new ResponseParser.GsonParser<>(ApiResponse.GSON, new TypeToken<AiRecommendHelper.PerfectColorModeResponse>() {
            });

    private void showProducts(AiRecommendHelper.PerfectColorModeResponse products) {
        AiRecommendHelper.setPerfectColorModeResponse(products);
        final ProductPanel panel = new ProductPanel();
        panel.setCameraController(this);
        // commitAllowingStateLoss lets the replace run even if the activity has already saved its
        // state, as when the answer arrives while the page is in the background.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.cameraPanelContainer, panel).commitAllowingStateLoss();
    }

    private void showError(Throwable e) {
        // A PreProcessedImageException shows more_error; any other failure, such as an upload,
        // parse or file error, shows network_server_not_available.
        Log.e("AiRecommendCameraCtrl", "recommendation failed", e);
        new AlertDialog.Builder(activity).withDefaultStyle()
                .setMessage(e instanceof PreProcessedImageException ? R.string.more_error : R.string.network_server_not_available)
                .setPositiveButton(R.string.dialog_Ok, null).show();
    }

    /**
     * The frame scaled so that its longest side is at most MAX_UPLOAD_SIZE; null when it cannot be
     * scaled.
     */
    @Nullable
    public static Bitmap createResultBitmap(LiveMakeupCtrl.CapturedFrame frame) {
        final Bitmap source = frame.bitmap;
        // Returns null for a missing, recycled or empty bitmap instead of throwing.
        if (source == null || source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return null;
        }
        final int longest = Math.max(source.getWidth(), source.getHeight());
        // A 800x600 frame has longest side 800 ≤ 1024, so it gets only an unscaled immutable
        // ARGB_8888 copy.
        if (longest <= MAX_UPLOAD_SIZE) {
            return source.copy(Bitmap.Config.ARGB_8888, false);
        }
        // For 3000x2000, scale = 1024/3000 ≈ 0.3413, giving round(1024.0) = 1024 by round(682.67)
        // = 683; the filter flag smooths the downscale.
        final float scale = MAX_UPLOAD_SIZE / (float) longest;
        return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), true);
    }

    /** A plain copy of the frame. */
    public static Bitmap createFallbackBitmap(LiveMakeupCtrl.CapturedFrame frame) {
        // Unlike createResultBitmap, this does no scaling and no size check, and a missing or
        // recycled bitmap throws PreProcessedImageException, which showError maps to more_error.
        if (frame.bitmap == null || frame.bitmap.isRecycled()) {
            throw new PreProcessedImageException("no frame");
        }
        return frame.bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
