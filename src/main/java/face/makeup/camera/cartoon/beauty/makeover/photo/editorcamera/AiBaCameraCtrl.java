/*
 * Runs the AI beauty advisor's selfie camera on top of LiveCameraCtrl: tapping capture copies the
 * frame's original image into AiBaUtils, opens AiBaPhotoScanActivity with a flag to come back to
 * the camera, and finishes this page through the listener. Set-up steps share a ConditionVariable
 * (closed by initCamera, opened by the SetupListener), two volatile flags, the chosen preview size
 * and one replaceable set-up Disposable. Two BehaviorSubjects report readiness, one when the view
 * first has a non-empty size and one when the preview starts. release disposes the set-up chain
 * and drops posted callbacks before releasing the camera.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AiBaUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.AiBaPhotoScanActivity;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Controller of the AI beauty advisor's selfie camera: the live camera with skin smoothing, set up
 * in steps (camera, parameters, preview) that the set-up tasks run. Its shot goes to the advisor's
 * scan, which returns to this camera.
 */
public class AiBaCameraCtrl extends LiveCameraCtrl {
    private static final String TAG = "AiBaCameraCtrl";

    /** Told when the page should finish. */
    public interface Listener {
        void onFinish();
    }

    /** Told when the camera parameters are set. */
    public interface SetupListener {
        void onSetupFinished();
    }

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts open, so a block() before any initCamera returns at once; initCamera closes it and
     * the SetupListener opens it again.
     */
    private final ConditionVariable setupCondition = new ConditionVariable(true);
    private final LiveMakeup liveMakeup = new LiveMakeup();
    /**
     * Both flags are volatile, so a write on one thread is seen by readers on another; this class
     * only stores and returns them.
     */
    private volatile boolean parametersReady;
    private volatile boolean setupPending;
    /**
     * Stored by setupCameraParameters and here only read by the SetupListener's log line.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * A BehaviorSubject replays its latest value, so a subscriber that arrives after the preview
     * started still gets the signal.
     */
    private final BehaviorSubject<Object> cameraReady = BehaviorSubject.create();
    /** Emits once the camera view has been laid out. */
    public final BehaviorSubject<Object> onCameraViewLaidOut = BehaviorSubject.create();
    @Nullable private Disposable setupDisposable;

    public AiBaCameraCtrl(FragmentActivity activity, EditorHost editorHost, View rootView, GPUImageCameraView cameraView, Listener listener) {
        // The superclass gets listener::onFinish as its back listener, so back and the capture
        // flow finish the page through the same callback.
        super(activity, editorHost, rootView, cameraView, listener::onFinish);
        this.listener = listener;
        cameraView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a layout with positive width and height emits, so a 0x0 pass before measuring
            // is skipped; the listener stays registered, so each later non-empty relayout emits
            // again.
            if (right > left && bottom > top) {
                onCameraViewLaidOut.onNext(v);
            }
        });
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        activity.findViewById(R.id.capture_button).setOnClickListener(v -> takePhoto());
    }

    /** Captures the live frame and opens the scan of it in place of this page. */
    private void takePhoto() {
        // The result is posted to the main-looper handler, so copying, starting the scan and
        // finishing run on the main thread; the ARGB_8888 copy gives AiBaUtils an immutable bitmap
        // separate from the capture result.
        getCamera().getLiveMakeupCtrl().capture(result -> handler.post(() -> {
            AiBaUtils.INSTANCE.updateSourceBitmap(result.originalImage.copy(Bitmap.Config.ARGB_8888, false));
            activity.startActivity(new Intent(activity, AiBaPhotoScanActivity.class).putExtra("AI_BA_BACK_TO_CAMERA", true));
            listener.onFinish();
        }), false, false, null);
    }

    /** Emits once the preview has started. */
    public Observable<Object> cameraReadySignal() {
        return cameraReady;
    }

    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
        cameraReady.onNext(Boolean.TRUE);
    }

    /** The set-up chain in progress; a new one replaces (and disposes) the old. */
    public void setSetupDisposable(@Nullable Disposable disposable) {
        // Passing the current disposable again keeps it alive; passing null disposes the current
        // chain and clears the field.
        if (setupDisposable != null && setupDisposable != disposable) {
            setupDisposable.dispose();
        }
        setupDisposable = disposable;
    }

    public Handler handler() {
        return handler;
    }

    public ConditionVariable setupCondition() {
        return setupCondition;
    }

    public SetupListener setupListener() {
        return () -> {
            // Opening the condition releases any thread waiting in setupCondition().block().
            setupCondition.open();
            Log.d(TAG, "setup finished " + previewWidth + "x" + previewHeight);
        };
    }

    public LiveMakeup liveMakeup() {
        return liveMakeup;
    }

    public void initCamera() {
        // Closed before the preview resumes, so waiters block until the SetupListener reports that
        // set-up has finished.
        setupCondition.close();
        resumePreview();
    }

    /** The preview size chosen for the surface. */
    public void setupCameraParameters(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setParametersReady(boolean ready) {
        parametersReady = ready;
    }

    public boolean isParametersReady() {
        return parametersReady;
    }

    public void setSetupPending(boolean pending) {
        setupPending = pending;
    }

    public boolean isSetupPending() {
        return setupPending;
    }

    public void initPreview() {
        resumePreview();
    }

    public void openCamera() {
        resumePreview();
    }

    @Override
    public void startPreview() {
        resumePreview();
    }

    public void resumeCamera() {
        onResume();
    }

    public boolean canResume() {
        return isSupported();
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void stop() {
        onStop();
    }

    public void release() {
        setSetupDisposable(null);
        // Drops pending posts, so a capture result posted after release no longer starts the scan
        // or finishes the page.
        handler.removeCallbacksAndMessages(null);
        onRelease();
    }

    public void resetLiveMakeup() {
        onReset();
    }

    /** Back leaves the page unless the controller handled it. */
    public boolean isBackAllowed() {
        return !isReady();
    }

    /** The live makeup settings of the selfie camera. */
    public final class LiveMakeup {
        private final Settings settings = new Settings();

        public Settings settings() {
            return settings;
        }
    }

    public final class Settings {
        private LiveMakeupCtrl live() {
            // Returns null while no camera is attached, and each setter below then does nothing;
            // live() is looked up again for each call.
            return getCamera() == null ? null : getCamera().getLiveMakeupCtrl();
        }

        public void setFeatures(boolean first, boolean second, boolean third, boolean fourth) {
            if (live() != null) {
                live().setFeaturesEnabled(first, second, third, fourth);
            }
        }

        public void setIntensity(int intensity) {
            if (live() != null) {
                live().setIntensity(intensity);
            }
        }

        public void setSkinCareEnabled(boolean enabled) {
            if (live() != null) {
                live().setSkinCareEnabled(enabled);
            }
        }
    }
}
