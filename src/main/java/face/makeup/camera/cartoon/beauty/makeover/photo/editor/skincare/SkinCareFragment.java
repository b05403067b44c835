/*
 * Runs the skin care camera screen around a SkinCareCtrl. onActivityCreated resets the shared
 * image status, builds the controller over the inflated layout and its GPUImageCameraView, and
 * reports any pending benchmark result. Start, resume, pause, stop and destroy are then forwarded
 * to the controller in lifecycle order. On resume, a GPU benchmark is launched first when none has
 * been done, and a failed or cancelled benchmark closes the page through backListener. Key and
 * back events from SkinCareActivity are answered by the controller, and onDestroy clears it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleHelper;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.SenderIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.BenchmarkResultEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CameraRedirectPageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExceptionHandlerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.GpuBenchmarkActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

import java.util.UUID;

public class SkinCareFragment extends Fragment {
    private SkinCareCtrl skinCareCtrl;
    private View rootView;
    private GPUImageCameraView cameraView;
    /**
     * Holds the latest guard from setPendingAction. It is cleared when leaving through
     * backListener, or at pause when the activity is finishing.
     */
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingHandler;
    /**
     * Passed to SkinCareCtrl and also called directly after a failed benchmark. Routing order:
     * BACK_TARGET_FINISH finishes, BACK_TARGET_CLASS starts that class and finishes, then
     * ActivityNavigator.tryNavigateBack, then the sender return intent, and otherwise
     * LauncherActivity. For example, an intent with BACK_TARGET_FINISH false and no target class,
     * where tryNavigateBack returns false and there is no sender, ends at LauncherActivity.
     */
    private final SkinCareCtrl.CloseListener backListener = new SkinCareCtrl.CloseListener() {
        @Override
        public void onClose() {
            // Cleared before any navigation, so the stop-camera fallback is not left in place
            // while leaving.
            SkinCareFragment.this.cancelPendingAction();
            if (SkinCareFragment.this.getActivity() != null) {
                Intent outerIntent = SkinCareFragment.this.getActivity().getIntent();
                if (outerIntent != null) {
                    if (outerIntent.getBooleanExtra(SkinCareFragment.this.getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        SkinCareFragment.this.getActivity().finish();
                        return;
                    } else {
                        Class<?> outerTarget = (Class) outerIntent.getSerializableExtra(SkinCareFragment.this.getResources().getString(R.string.BACK_TARGET_CLASS));
                        if (outerTarget != null) {
                            Intent targetIntent = new Intent(Globals.getInstance().getApplicationContext(), outerTarget);
                            SkinCareFragment.this.startActivity(targetIntent);
                            SkinCareFragment.this.getActivity().finish();
                            return;
                        } else if (ActivityNavigator.tryNavigateBack(SkinCareFragment.this.getActivity())) {
                            return;
                        }
                    }
                }
                if (SenderIntentHelper.hasSenderIntent(SkinCareFragment.this.getActivity())) {
                    SkinCareFragment.this.startActivity(SenderIntentHelper.buildReturnIntent(SkinCareFragment.this.getActivity()));
                    SkinCareFragment.this.getActivity().finish();
                } else {
                    Intent targetIntent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    SkinCareFragment.this.startActivity(targetIntent);
                    SkinCareFragment.this.getActivity().finish();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("SkinCareFragment", getClass().getName() + " Lifecycle: onCreateView");
        rootView = inflater.inflate(R.layout.fragment_skin_care_generic, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeautyCircleHelper.init();
        // Runs before the controller is built, so it starts with image -7 released and the image
        // states cleared.
        resetStatus();
        BeautifierTaskManager.initialize();
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                if (SkinCareFragment.this.skinCareCtrl != null) {
                    SkinCareFragment.this.skinCareCtrl.stopCamera();
                }
            }
        });
        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        // The host activity must implement EditorHost, or this cast throws ClassCastException.
        skinCareCtrl = new SkinCareCtrl(getActivity(), (EditorHost) getActivity(), rootView, cameraView, backListener);
        skinCareCtrl.create();
        // Registered after create(). onDestroy removes the same callback before destroying the
        // controller.
        cameraView.getHolder().addCallback(skinCareCtrl);
        applyQuickLaunch();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.debug("SkinCareFragment", "Start");
        // Assumes onActivityCreated has already built the controller; there is no null check here.
        skinCareCtrl.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("SkinCareFragment", "Resume");
        Globals.getInstance().setCurrentPage((String) null);
        // Without camera permission, the method returns before the benchmark check, the resume and
        // the status updates.
        if (!skinCareCtrl.hasCameraPermission()) {
            return;
        }
        // While a benchmark activity is launched, the controller is not resumed. The next onResume
        // repeats the isBenchmarkDone check.
        if (!launchBenchmarkIfNeeded()) {
            skinCareCtrl.resume();
        }
        StatusManager.getInstance().setImagePath("skinCareView");
        // Image states are kept only when the activity counts as a redirect page.
        if (!CameraRedirectPageUnit.isRedirectPage(getActivity())) {
            StatusManager.getInstance().clearImageStates();
        }
    }

    @Override
    public void onPause() {
        Log.debug("SkinCareFragment", "Pause");
        this.skinCareCtrl.pause();
        Globals.getInstance().setCurrentPage("skinCareView");
        // Only a finishing activity drops the guard; an ordinary pause leaves it as it is.
        if (getActivity() != null && getActivity().isFinishing()) {
            cancelPendingAction();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.debug("SkinCareFragment", "Stop");
        this.skinCareCtrl.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.debug("SkinCareFragment", "Destroy");
        this.cameraView.getHolder().removeCallback(this.skinCareCtrl);
        this.skinCareCtrl.destroy();
        // Nulling the controller makes handleKeyDown, handleKeyUp and handleBack return false
        // afterwards.
        this.skinCareCtrl = null;
        super.onDestroy();
    }

    public boolean handleKeyDown(int keyCode) {
        // Returns false when the controller is gone. Otherwise the activity consumes key-down only
        // for capture keys.
        return this.skinCareCtrl != null && this.skinCareCtrl.isCaptureKey(keyCode);
    }

    public boolean handleKeyUp(int keyCode) {
        return this.skinCareCtrl != null && this.skinCareCtrl.isVolumeKey(keyCode);
    }

    public boolean handleBack() {
        // True when the controller handled back; SkinCareActivity ignores this value.
        return this.skinCareCtrl != null && this.skinCareCtrl.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.verbose("SkinCareFragment", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the benchmark request code from launchBenchmarkIfNeeded. Any result other than
        // RESULT_OK, including cancel, leaves the page through the close routing.
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            this.backListener.onClose();
        }
    }

    private boolean launchBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.BenchmarkPrefs.isBenchmarkDone()) {
            return false;
        }
        // Request code 999 links the result back to onActivityResult. The trigger source is sent
        // as the CAMERA enum's ordinal, not its name.
        startActivityForResult(new Intent(Globals.getInstance().getApplicationContext(), GpuBenchmarkActivity.class).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        // True tells onResume to hold off resuming the controller.
        return true;
    }

    private void resetStatus() {
        ViewEngine.getInstance().releaseImage(-7L);
        StatusManager.getInstance().clearImageStates();
        StatusManager.getInstance().setImageId(-1L, (UUID) null);
        StatusManager.getInstance().setImageId(-7L, (UUID) null);
    }

    private static void applyQuickLaunch() {
        // Reports a result only when it is both done and still pending, then calls
        // markResultReported after sending the stored code and detail.
        if (QuickLaunchPreferenceHelper.BenchmarkPrefs.isBenchmarkDone() && QuickLaunchPreferenceHelper.BenchmarkPrefs.isResultPending()) {
            BenchmarkResultEvent.getInitialId().resultCode(QuickLaunchPreferenceHelper.BenchmarkPrefs.getResultCode()).resultDetail(QuickLaunchPreferenceHelper.BenchmarkPrefs.getResultDetail()).send();
            QuickLaunchPreferenceHelper.BenchmarkPrefs.markResultReported();
        }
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
}
