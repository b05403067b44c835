/*
 * Runs the acne camera screen. onActivityCreated builds an AcneCameraCtrl over the inflated layout
 * and its GPUImageCameraView and registers it as the surface holder callback; the fragment's
 * resume, pause and destroy callbacks then forward to it. A guard from setPendingAction wraps a
 * Runnable that stops the camera, and it is cleared once the leave routing in backListener starts.
 * The host activity reaches the controller through isCtrlActive for back presses and
 * handleNewIntent for new intents.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleHelper;
import com.pf.makeupcam.camera.GPUImageCameraView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.SenderIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExceptionHandlerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

public class AcneCamFragment extends Fragment {
    private AcneCameraCtrl cameraCtrl;
    private View rootView;
    private GPUImageCameraView cameraView;
    /**
     * Holds the latest guard from setPendingAction. cancelPendingAction calls clearFallback on it
     * and leaves the reference in place.
     */
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingHandler;
    /**
     * Passed to AcneCameraCtrl at construction. onImageReady picks a destination in a fixed order:
     * BACK_TARGET_FINISH finishes, a BACK_TARGET_CLASS extra starts that class and finishes, then
     * ActivityNavigator.tryNavigateBack, then a sender return intent, and otherwise
     * LauncherActivity. For example, an intent with no extras and no sender falls past the first
     * three checks and opens LauncherActivity.
     */
    private final AcneCameraCtrl.ImageReadyListener backListener = new AcneCameraCtrl.ImageReadyListener() {
        @Override
        public void onImageReady() {
            // Clears the guard first, so the stop-camera action is no longer held as a fallback
            // while leaving.
            AcneCamFragment.this.cancelPendingAction();
            // With no activity attached, nothing is routed at all.
            if (AcneCamFragment.this.getActivity() != null) {
                Intent outerIntent = AcneCamFragment.this.getActivity().getIntent();
                if (outerIntent != null) {
                    if (outerIntent.getBooleanExtra(AcneCamFragment.this.getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        AcneCamFragment.this.getActivity().finish();
                        return;
                    } else {
                        Class<?> outerTarget = (Class) outerIntent.getSerializableExtra(AcneCamFragment.this.getResources().getString(R.string.BACK_TARGET_CLASS));
                        if (outerTarget != null) {
                            Intent targetIntent = new Intent(Globals.getInstance().getApplicationContext(), outerTarget);
                            AcneCamFragment.this.startActivity(targetIntent);
                            AcneCamFragment.this.getActivity().finish();
                            return;
                        } else if (ActivityNavigator.tryNavigateBack(AcneCamFragment.this.getActivity())) {
                            return;
                        }
                    }
                }
                if (SenderIntentHelper.hasSenderIntent(AcneCamFragment.this.getActivity())) {
                    AcneCamFragment.this.startActivity(SenderIntentHelper.buildReturnIntent(AcneCamFragment.this.getActivity()));
                    AcneCamFragment.this.getActivity().finish();
                } else {
                    Intent targetIntent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    AcneCamFragment.this.startActivity(targetIntent);
                    AcneCamFragment.this.getActivity().finish();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_acne_cam, container, false);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.cameraCtrl != null) {
            this.cameraCtrl.resume();
        }
        StatusManager.getInstance().setImagePath("acneCamPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.cameraCtrl != null) {
            this.cameraCtrl.pause();
        }
        Globals.getInstance().setCurrentPage("acneCamPage");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeautyCircleHelper.init();
        BeautifierTaskManager.initialize();
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (AcneCamFragment.this.cameraCtrl != null) {
                    AcneCamFragment.this.cameraCtrl.stopCamera();
                }
            }
        });
        this.cameraView = (GPUImageCameraView) this.rootView.findViewById(R.id.cameraGLSurfaceView);
        // The host activity must implement EditorHost, or this cast throws ClassCastException.
        this.cameraCtrl = new AcneCameraCtrl(getActivity(), (EditorHost) getActivity(), this.rootView, this.cameraView, this.backListener);
        this.cameraCtrl.create();
        // Registers the controller for surface events after create() has run on it.
        this.cameraView.getHolder().addCallback(this.cameraCtrl);
    }

    protected final void setPendingAction(Runnable action) {
        // Clears the previous guard's fallback before the reference is replaced.
        cancelPendingAction();
        this.pendingHandler = new ExceptionHandlerActivity.UncaughtExceptionGuard(action);
    }

    protected final void cancelPendingAction() {
        if (this.pendingHandler != null) {
            this.pendingHandler.clearFallback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.cameraCtrl != null) {
            this.cameraCtrl.destroy();
        }
    }

    public boolean isCtrlActive() {
        // True means the controller took the back press, so AcneCamActivity skips its default
        // handling. A null controller gives false.
        return this.cameraCtrl != null && this.cameraCtrl.handleBack();
    }

    public void handleNewIntent(Intent intent) {
        if (this.cameraCtrl != null) {
            // Intents that arrive before the controller exists are dropped.
            this.cameraCtrl.onNewIntent(intent);
        }
    }
}
